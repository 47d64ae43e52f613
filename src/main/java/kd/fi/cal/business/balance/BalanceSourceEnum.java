/*
 * Values written to a posting's source field to show which cost adjustment operation caused the
 * balance update.
 */
package kd.fi.cal.business.balance;

/**
 * 余额更新来源（记在余额过账记录 source 上）
 */
public enum BalanceSourceEnum {

    COSTADJUST_AUDIT("costadjust_audit"),
    COSTADJUST_UNAUDIT("costadjust_unaudit");

    private final String value;

    BalanceSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
