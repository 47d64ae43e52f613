// Stand-in for the platform type: the voucher creation mode, a setting of the accounting integration (app "ai").
package kd.bos.ext.fi.ai.v2.fah;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BuildXLAAndGLUtils {

    /**
     * The stored mode code (a CreateXlaMode code); null when not set, meaning vouchers go to the general ledger directly.
     */
    public static String createXlaMode() {
        Object mode = SystemParamServiceHelper.getAppParameter("ai", "10", 0L, 0L, "createxlamode");
        return mode == null ? null : mode.toString();
    }
}
