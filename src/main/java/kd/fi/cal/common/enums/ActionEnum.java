/*
 * Lists the business actions, each with the lowercase string stored in actionname; the audit-log
 * check in CalProcessReExcuteHandle filters on AUDIT's value, audit.
 */
package kd.fi.cal.common.enums;

/**
 * 核算业务处理动作：与核算业务处理日志的 actionname 取值一致。
 */
public enum ActionEnum {
    AUDIT("audit"),
    UN_AUDIT("unaudit"),
    SUBMIT("submit"),
    UN_SUBMIT("unsubmit"),
    RESYNC("resync"),
    PUR_WRITEOFF("purwriteoff"),
    PUR_UN_WRITEOFF("purunwriteoff"),
    SALE_WRITEOFF("salewriteoff"),
    SALE_UN_WRITEOFF("saleunwriteoff"),
    MATERIALWRITEOFF("materialwriteoff");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
