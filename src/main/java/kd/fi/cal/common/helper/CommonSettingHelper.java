/*
 * Reads the single cost accounting setting record and parses its extended dimension list.
 * getExFieldSet goes through getSettingObj, so each call reloads the record.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本核算设置（单例）读取。
 */
public class CommonSettingHelper {

    public static final String SETTING_ENTITY = "cal_setting";

    /**
     * The stored setting record; an empty new one while none has been saved yet.
     */
    public static DynamicObject getSettingObj() {
        // No filter is passed, so every setting record is loaded and the first one is used.
        DynamicObject[] settings = BusinessDataServiceHelper.load(SETTING_ENTITY, "id,esstandards,groupcostenable,groupcostmodel,calgroupcols,calinbilltypes,caloutbilltypes", null);
        if (settings.length > 0) {
            return settings[0];
        }
        // The new object is not saved; callers get default field values.
        return BusinessDataServiceHelper.newDynamicObject(SETTING_ENTITY);
    }

    /**
     * 成本核算设置中的扩展核算维度（分录字段标识，逗号分隔），每次返回新的可修改集合
     */
    public static Set<String> getExFieldSet() {
        Set<String> exFields = new HashSet<>(16);
        String value = getSettingObj().getString("exfields");
        if (value != null) {
            // Blank pieces and surrounding spaces are dropped: "a, ,b" gives {a, b}, and a null
            // value gives an empty set.
            for (String field : value.split(",")) {
                if (!field.trim().isEmpty()) {
                    exFields.add(field.trim());
                }
            }
        }
        return exFields;
    }
}
