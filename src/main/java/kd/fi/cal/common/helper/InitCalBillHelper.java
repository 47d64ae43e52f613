/*
 * Returns true only when the standard-cost flag is set and the account type string equals the
 * STANDARDCOST value; a null type gives false.
 */
package kd.fi.cal.common.helper;

import kd.fi.cal.common.enums.AccountTypeEnum;

/**
 * 期初核算单
 */
public class InitCalBillHelper {

    /**
     * 账簿启用标准成本且分录计价方法为标准成本法
     */
    public static boolean isStd(boolean enableStandardCost, String accountType) {
        return enableStandardCost && AccountTypeEnum.STANDARDCOST.getValue().equals(accountType);
    }
}
