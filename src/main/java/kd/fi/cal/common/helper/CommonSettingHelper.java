package kd.fi.cal.common.helper;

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
        DynamicObject[] settings = BusinessDataServiceHelper.load(SETTING_ENTITY, "id,esstandards,groupcostenable,groupcostmodel,calgroupcols", null);
        if (settings.length > 0) {
            return settings[0];
        }
        return BusinessDataServiceHelper.newDynamicObject(SETTING_ENTITY);
    }
}
