package kd.fi.cal.mservice;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心核算服务
 */
public class ProfitCenterServiceImpl {

    /**
     * 核算组织是否启用利润中心核算：该组织下存在已启用、成本类型为利润中心（"C"）的成本账簿。
     */
    public boolean enableCalProfitCenter(long calOrgId) {
        QFilter filter = new QFilter("calorg", "=", calOrgId);
        filter.and("accountcosttype", "=", "C");
        filter.and("enable", "=", true);
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }
}
