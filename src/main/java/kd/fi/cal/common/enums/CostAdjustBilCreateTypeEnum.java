/*
 * Pairs each creation-type code with a default Chinese description. getDesc localizes that
 * description under the key CostAdjustBilCreateTypeEnum_ followed by the constant name, so
 * FEE_SHARE reads CostAdjustBilCreateTypeEnum_FEE_SHARE. Renaming a constant therefore changes its
 * resource key.
 */
package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成本调整单创建类型（单据头 createtype 的取值）
 */
public enum CostAdjustBilCreateTypeEnum {

    HAND("A", "手工新增"),
    END_BAL_BILL("B", "期末调整单"),
    CAL_OUT_TAILING("C", "出库核算尾差"),
    CAL_OUT_BEFORE_PERIOD("D", "跨期前调整"),
    PUR_WIRTEOFF("E", "采购核销"),
    OM_WRITEOFF("F", "委外核销"),
    FEE_SHARE("G", "费用分摊"),
    FEE_ESTIMATE("H", "费用暂估"),
    FEE_SHARE_RUSH_BACK("I", "费用分摊冲回"),
    PUR_ADJUSTESTIMATE("J", "采购调整暂估"),
    HAND_IMPORT("O", "手工导入");

    private final String value;
    private final String desc;

    CostAdjustBilCreateTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "CostAdjustBilCreateTypeEnum_" + name(), "fi-cal-common");
    }
}
