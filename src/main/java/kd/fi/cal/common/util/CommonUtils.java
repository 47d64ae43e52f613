/*
 * Small static helpers for cost accounting: a database route, the query path of a field with its
 * entry prefix, comma trimming, and reading a base-data id from a field that may hold an object,
 * an id or nothing.
 */
package kd.fi.cal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;

/**
 * 成本核算公共工具
 */
public class CommonUtils {

    /**
     * 成本核算库路由
     */
    public static DBRoute getCalDBRouteKey() {
        // A new route object for the "cal" database is built on every call.
        return new DBRoute("cal");
    }

    /**
     * 字段在实体中的查询路径：分录字段带分录标识前缀（如 entry.material），表头字段直接返回字段标识。
     */
    public static String getFieldPath(String entityNumber, String fieldKey) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNumber).findProperty(fieldKey);
        // Header fields and fields not found in the entity metadata come back unchanged as the
        // bare key.
        if (property != null && property.getParent() instanceof EntryType) {
            return property.getParent().getName() + "." + fieldKey;
        }
        return fieldKey;
    }


    /**
     * 去掉首尾的逗号，如 ",a,b," → "a,b"。
     */
    public static String trimComma(String str) {
        if (str == null) {
            return null;
        }
        int begin = 0;
        int end = str.length();
        // Only leading and trailing commas are removed: "a,,b" stays as it is, and ",,," becomes
        // the empty string.
        while (begin < end && str.charAt(begin) == ',') {
            begin++;
        }
        while (end > begin && str.charAt(end - 1) == ',') {
            end--;
        }
        return str.substring(begin, end);
    }

    /**
     * 基础资料字段的id：字段值为对象时取其主键，为id时直接取值，为空时为0
     */
    public static long getBaseId(DynamicObject obj, String key) {
        Object value = obj.get(key);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            // A referenced object without a primary key counts as 0; otherwise the text of its key
            // is parsed as a long.
            return pk == null ? 0L : Long.parseLong(pk.toString());
        }
        if (value == null || "".equals(value.toString())) {
            return 0L;
        }
        // A non-empty value that is not number text, such as "abc", makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(value.toString());
    }
}
