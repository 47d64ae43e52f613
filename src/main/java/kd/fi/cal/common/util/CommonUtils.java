package kd.fi.cal.common.util;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 去掉首尾的逗号，如 ",a,b," → "a,b"。
     */
    public static String trimComma(String str) {
        if (str == null) {
            return null;
        }
        int begin = 0;
        int end = str.length();
        while (begin < end && str.charAt(begin) == ',') {
            begin++;
        }
        while (end > begin && str.charAt(end - 1) == ',') {
            end--;
        }
        return str.substring(begin, end);
    }
}
