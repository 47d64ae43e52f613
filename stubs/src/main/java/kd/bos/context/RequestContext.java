// Stand-in for the platform type: the current user of the request.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext(1L);
    private final long userId;

    public RequestContext(long userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Called by the runner to set the scenario's context. */
    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }
}
