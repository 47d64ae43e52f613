/*
 * Reports the bill group model by reading the BIZGROUP_MODEL parameter as a boolean through
 * CalDbParamServiceHelper.
 */
package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 单据分组模式帮助类
 */
public class AcctGroupModelHelper {

    /**
     * 是否新分组模式（参数 BIZGROUP_MODEL）
     */
    public static boolean isNewGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZGROUP_MODEL);
    }
}
