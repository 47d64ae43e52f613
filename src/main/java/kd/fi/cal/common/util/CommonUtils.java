package kd.fi.cal.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonUtils {

    /**
     * 基础资料字段的id：字段值为对象时取其主键，为id时直接取值，为空时为0
     */
    public static long getBaseId(DynamicObject obj, String key) {
        Object value = obj.get(key);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? 0L : Long.parseLong(pk.toString());
        }
        if (value == null || "".equals(value.toString())) {
            return 0L;
        }
        return Long.parseLong(value.toString());
    }
}
