// Stand-in for the platform type: resource texts; returns the given text unchanged.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
