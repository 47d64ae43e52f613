// Stand-in for the platform type: cache key parts; there is one account (tenant) here.
package kd.bos.entity.cache;

public class CacheKeyUtil {
    public static String getAcctId() {
        return "default";
    }
}
