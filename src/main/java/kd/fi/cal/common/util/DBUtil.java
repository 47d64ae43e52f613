/*
 * Formats a set of long ids as a parenthesised, comma-separated SQL IN list.
 */
package kd.fi.cal.common.util;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * SQL 拼接工具
 */
public class DBUtil {

    /**
     * 括号括起的 IN 列表，如 (1,2,3)；空集合为 (0)，不匹配任何主键
     */
    public static String getInStringFromSet2(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "(0)";
        }
        // Ids appear in the set's own iteration order.
        return ids.stream().map(id -> String.valueOf(id.longValue())).collect(Collectors.joining(",", "(", ")"));
    }
}
