// Stand-in for the platform type: the voucher creation modes of the accounting integration.
package kd.bos.ext.fi.ai.v2.fah.constant;

public enum CreateXlaMode {
    DAP_NEW_CUS("dap_new_cus"),
    DAP_REG_NEW("dap_reg_new"),
    DAP_REG_OPTION("dap_reg_option");

    private final String code;

    CreateXlaMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
