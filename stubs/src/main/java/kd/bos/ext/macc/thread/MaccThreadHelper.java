// Stand-in for the platform type: runs a background task; here it runs at once in this process.
package kd.bos.ext.macc.thread;

import kd.bos.context.RequestContext;

public class MaccThreadHelper {
    public static void execute(Runnable task, MaccTaskType type, RequestContext context) {
        task.run();
    }
}
