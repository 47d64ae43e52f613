// Stand-in for the platform's kd.bos.schedule.executor.JobClient: runs the dispatched job at once in this process.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;

public class JobClient {

    private JobClient() {
    }

    /**
     * Creates the job's task class and runs it with the job's parameters in the caller's context.
     */
    public static void dispatch(JobInfo jobInfo) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            throw new KDBizException("Cannot create task " + jobInfo.getTaskClassname() + ": " + ex);
        }
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams();
        task.execute(RequestContext.get(), params);
    }
}
