package kd.fi.cal.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心核算服务
 */
public class ProfitCenterServiceImpl {

    /** 利润中心核算的账簿类型 */
    private static final String PROFITCENTER_ACCOUNTCOSTTYPE = "C";

    /**
     * 核算组织是否按利润中心核算：组织下有启用的利润中心核算账簿
     */
    public Map<Long, Boolean> batchEnableProfitCenter(List<Long> calOrgIds) {
        Map<Long, Boolean> orgEnableMap = new HashMap<>(16);
        for (Long calOrgId : calOrgIds) {
            orgEnableMap.put(calOrgId, Boolean.FALSE);
        }
        QFilter filter = new QFilter("calorg", "in", calOrgIds);
        filter.and("accountcosttype", "=", PROFITCENTER_ACCOUNTCOSTTYPE);
        filter.and("enable", "=", Boolean.TRUE);
        for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "calorg", filter.toArray())) {
            orgEnableMap.put(costAccount.getLong("calorg"), Boolean.TRUE);
        }
        return orgEnableMap;
    }
}
