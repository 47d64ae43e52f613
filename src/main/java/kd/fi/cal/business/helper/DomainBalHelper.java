/*
 * Turns off domain balances by writing "false" to the domainbal_enable parameter through
 * CalDbParamServiceHelper.
 */
package kd.fi.cal.business.helper;

import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 领域余额帮助类
 */
public class DomainBalHelper {

    /** 参数：是否启用领域余额 */
    private static final String DOMAINBAL_ENABLE = "domainbal_enable";

    /**
     * 停用领域余额
     */
    public void disableDomainBal() {
        CalDbParamServiceHelper.updateParam(DOMAINBAL_ENABLE, "false", null);
    }
}
