/*
 * Reads and writes cost-accounting parameters, stored as cal_dbparam rows keyed by number; org 0
 * marks the global row. getString resolves a value from the organization row, then the global row,
 * then the classpath defaults loaded once in the static block. getBoolean and getInteger parse
 * that string, but they pass a null organization, so they only ever see the global value or the
 * default. updateParam updates the row for a key and organization in place or creates it.
 * getKeyOrgValueMap lists only organization-specific rows.
 */
package kd.fi.cal.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核算模块参数：存于 cal_dbparam 记录（编码为参数键，组织为空即全局），未存时取 cal_dbparam_defaults.properties
 */
public class CalDbParamServiceHelper {

    private static final String ENTITY = "cal_dbparam";

    private static final Properties DEFAULTS = new Properties();

    static {
        // A missing defaults file leaves DEFAULTS empty, so keys with no stored row resolve to
        // null. A read failure fails class initialization instead.
        try (InputStream in = CalDbParamServiceHelper.class.getClassLoader().getResourceAsStream("cal_dbparam_defaults.properties")) {
            if (in != null) {
                DEFAULTS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * "true" or "1" is true; a parameter that is neither stored nor defaulted is false.
     */
    public static Boolean getBoolean(String key) {
        String value = getString(key, null);
        // The "true" check ignores case, so "TRUE" and "1" are true, while "yes" or null give
        // false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * A parameter that is neither stored nor defaulted is 0.
     */
    public static Integer getInteger(String key) {
        String value = getString(key, null);
        // Whitespace is trimmed, so " 5 " gives 5. A non-numeric value such as "abc" throws
        // NumberFormatException.
        return value == null || value.trim().isEmpty() ? 0 : Integer.valueOf(value.trim());
    }

    /**
     * The organization's value, else the global value, else the default.
     */
    public static String getString(String key, Long orgId) {
        String global = null;
        for (DynamicObject row : query(key)) {
            long org = row.getLong("org");
            // An organization match returns at once, before any later global row is considered.
            // Example: rows org 0 = "A" and org 100 = "B" give "B" for orgId 100 and "A" for orgId
            // 200.
            if (orgId != null && org == orgId) {
                return row.getString("value");
            }
            // If several global rows exist, the last one read wins.
            if (org == 0L) {
                global = row.getString("value");
            }
        }
        return global != null ? global : DEFAULTS.getProperty(key);
    }

    /**
     * Stores the value for the organization, or globally when orgId is null.
     */
    public static void updateParam(String key, String value, Long orgId) {
        // A null orgId writes the org 0 row, the same global row that getString falls back to.
        long org = orgId == null ? 0L : orgId;
        DynamicObject param = null;
        for (DynamicObject stored : BusinessDataServiceHelper.load(ENTITY, "number,org,value", new QFilter("number", "=", key).toArray())) {
            // An existing row for this organization is reused, so repeated calls update it rather
            // than adding rows.
            if (stored.getLong("org_id") == org) {
                param = stored;
            }
        }
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            param.set("number", key);
            param.set("org_id", org);
        }
        param.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    /**
     * Organization id → value of every organization that has its own value of the parameter.
     */
    public static Map<String, String> getKeyOrgValueMap(String key) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject row : query(key)) {
            // Global rows (org 0) are left out; each key is the organization id as a decimal
            // string.
            if (row.getLong("org") != 0L) {
                map.put(String.valueOf(row.getLong("org")), row.getString("value"));
            }
        }
        return map;
    }

    private static DynamicObjectCollection query(String key) {
        return QueryServiceHelper.query(ENTITY, "org,value", new QFilter("number", "=", key).toArray());
    }
}
