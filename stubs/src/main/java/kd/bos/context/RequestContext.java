// Stand-in for the platform type: the current user and organization of the request.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext(1L, 0L);
    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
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

    public long getOrgId() {
        return orgId;
    }
}
