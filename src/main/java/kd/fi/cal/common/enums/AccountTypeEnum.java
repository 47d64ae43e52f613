package kd.fi.cal.common.enums;

/**
 * 计价方法
 */
public enum AccountTypeEnum {
    /** 标准成本法 */
    STANDARDCOST("S");

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
