/*
 * Reads cost accounting settings: per-org application parameters through SystemParamServiceHelper
 * with the org view type, and one policy flag of a cost account from cal_bd_costaccount.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 成本核算应用参数
 */
public class ParamsHelper {

    /** 成本核算应用 */
    private static final String CAL_APP_ID = "/KIUHEXROK3D";

    /** 核算组织视图 */
    private static final String ORG_VIEW_TYPE = "10";

    /**
     * The cal application parameter of the org. A check-box parameter comes back as a Boolean,
     * and an unset one as off (false).
     */
    public static Object getAppParam(Long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter(CAL_APP_ID, ORG_VIEW_TYPE, orgId, 0L, key);
        if (value == null) {
            return Boolean.FALSE;
        }
        String text = String.valueOf(value);
        // 'true' in any case and '1' become Boolean.TRUE, 'false' in any case and '0' become
        // Boolean.FALSE, and any other value, such as the number 2, is returned unchanged, so
        // callers cast by the parameter's type.
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return Boolean.FALSE;
        }
        return value;
    }

    /**
     * 成本账簿的核算政策是否按成本要素核算
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        // A missing account gives false rather than null.
        return costAccount != null && costAccount.getBoolean("calpolicy.calbycostelement");
    }
}
