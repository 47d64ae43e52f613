/*
 * Answers whether cost-accounting organizations have an enabled cost account whose cost type is
 * "C", either for one org or for a batch.
 */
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

    /**
     * 核算组织是否启用利润中心核算：该组织下存在已启用、成本类型为利润中心（"C"）的成本账簿。
     */
    public boolean enableCalProfitCenter(long calOrgId) {
        QFilter filter = new QFilter("calorg", "=", calOrgId);
        filter.and("accountcosttype", "=", "C");
        filter.and("enable", "=", true);
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }

    /**
     * 批量判断核算组织是否启用利润中心核算，规则同 enableCalProfitCenter
     */
    public Map<Long, Boolean> batchEnableProfitCenter(List<Long> calOrgIds) {
        Map<Long, Boolean> orgEnableMap = new HashMap<>(16);
        for (Long calOrgId : calOrgIds) {
            // Every requested org starts as false, so the map has a key for each input id;
            // duplicate ids collapse into one key.
            orgEnableMap.put(calOrgId, Boolean.FALSE);
        }
        QFilter filter = new QFilter("calorg", "in", calOrgIds);
        filter.and("accountcosttype", "=", "C");
        filter.and("enable", "=", true);
        // Orgs with at least one matching account turn true. For ids [1, 2] and one match in org
        // 2, the result is {1=false, 2=true}.
        for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "calorg", filter.toArray())) {
            orgEnableMap.put(costAccount.getLong("calorg"), Boolean.TRUE);
        }
        return orgEnableMap;
    }
}
