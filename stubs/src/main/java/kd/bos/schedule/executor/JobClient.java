// Stand-in for the platform's job client: runs a dispatched job at once in this process.
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;

public class JobClient {

    /**
     * Creates the task class that the job names and runs it with the job's parameters.
     */
    public static void dispatch(JobInfo jobInfo) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new KDBizException("Job " + jobInfo.getName() + ": task class " + jobInfo.getTaskClassname() + " cannot be created: " + ex);
        }
        task.execute(RequestContext.get(), jobInfo.getParams());
    }
}
