// Stand-in for the platform's schedule task base class (the class named by JobInfo.setTaskClassname).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);
}
