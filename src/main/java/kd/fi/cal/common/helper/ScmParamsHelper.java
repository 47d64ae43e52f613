/*
 * Reads on-off switches of the inventory application, passing view type 10 and org id 0.
 */
package kd.fi.cal.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 供应链（库存）系统参数
 */
public class ScmParamsHelper {

    /**
     * 库存应用
     */
    private static final String SCM_APP_ID = "im";

    /**
     * 库存系统开关参数（不分组织）是否开启，如 INV0005 仓库启用业财一体。
     */
    public static boolean isEnable(String paramKey) {
        Object value = SystemParamServiceHelper.getAppParameter(SCM_APP_ID, "10", 0L, 0L, paramKey);
        // A missing value is off; only 'true' in any case or '1' counts as on, so 'yes' reads as
        // off.
        if (value == null) {
            return false;
        }
        String strValue = value.toString();
        return "true".equalsIgnoreCase(strValue) || "1".equals(strValue);
    }
}
