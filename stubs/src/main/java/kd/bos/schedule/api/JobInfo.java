// Stand-in for the platform's job description handed to JobClient.dispatch.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {

    private String name;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();
    private String taskDefineId;
    private JobType jobType;
    private String appId;
    private Lang runByLang;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * This stub only stores the task definition id, job type, app id and language and has no
     * getters for them, and JobClient.dispatch ignores them; the platform's JobInfo can return
     * these values.
     */
    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }
}
