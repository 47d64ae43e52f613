/*
 * Maps each estimate write-back way to its one-letter code, A or B, returned by getValue.
 */
package kd.fi.cal.common.enums;

/**
 * 暂估冲回方式
 */
public enum DischargeTypeEnum {
    /**
     * 月初一次冲回
     */
    BEGINPERIODCLEAR("A"),
    /**
     * 单到冲回
     */
    BILLCOMECLEAR("B");

    private final String value;

    DischargeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
