package kd.fi.cal.common.enums;

/**
 * Provision way of the write-down setting (cal_fallprice_setting.provisionway).
 */
public enum ProvisionWayEnum {
    /** 按物料 */
    MATERIAL("A");

    private final String value;

    ProvisionWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
