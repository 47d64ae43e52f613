package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿相关参数
 */
public class ParamsHelper {

    /**
     * 成本账簿的核算政策是否按成本要素核算
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        return account != null && account.getBoolean("calpolicy.calbycostelement");
    }
}
