package kd.fi.cal.common.enums;

/**
 * 核算业务动作（业务日志 actionname 的取值）
 */
public enum ActionEnum {

    AUDIT("audit"),
    UN_AUDIT("unaudit"),
    SUBMIT("submit"),
    UN_SUBMIT("unsubmit"),
    RESYNC("resync"),
    PUR_WRITEOFF("purwriteoff"),
    SALE_WRITEOFF("salewriteoff"),
    PUR_UN_WRITEOFF("purunwriteoff"),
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
