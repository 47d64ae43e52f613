/*
 * Maps each pricing method to its one-letter accounttype code; for example, FIFO's getValue
 * returns B.
 */
package kd.fi.cal.common.enums;

/**
 * 计价方法（分录 accounttype 的取值）
 */
public enum AccountTypeEnum {

    /** 移动平均法 */
    MOVING_AVERAGE("A"),
    /** 先进先出法 */
    FIFO("B"),
    /** 标准成本法 */
    STANDARDCOST("C");

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
