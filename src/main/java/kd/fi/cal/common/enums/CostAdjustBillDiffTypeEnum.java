/*
 * Holds the difftype code for actual cost adjustment; ACT_COST's getValue returns B.
 */
package kd.fi.cal.common.enums;

/**
 * 成本调整单差异类型（单据头 difftype 的取值）
 */
public enum CostAdjustBillDiffTypeEnum {

    /** 实际成本调整 */
    ACT_COST("B");

    private final String value;

    CostAdjustBillDiffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
