/*
 * Stores the period-change engine switch as a text parameter; null counts as false, so only
 * Boolean.TRUE writes "true".
 */
package kd.fi.cal.business.balance.recal;

import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 余额重算处理
 */
public class CalBalRecalHandle {

    /** 参数：期间切换（关账、余额重算）是否使用新引擎 */
    private static final String PERIODCHANGE_NEWENGINE = "periodchange_newengine";

    /**
     * 切换期间切换引擎
     * @param enable true 使用新引擎，false 使用旧引擎
     */
    public static void periodChangeEngine(Boolean enable) {
        CalDbParamServiceHelper.updateParam(PERIODCHANGE_NEWENGINE, String.valueOf(Boolean.TRUE.equals(enable)), null);
    }
}
