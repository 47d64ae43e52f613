package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本要素
 */
public class CostElementHelper {

    /**
     * 成本账簿 -> 核算政策是否按成本要素核算；每个传入的账簿都有值
     */
    public static Map<Long, Boolean> getCalByCostElementMap(Set<Long> costAccountIds) {
        Map<Long, Boolean> calByCostElementMap = new HashMap<>(16);
        for (Long costAccountId : costAccountIds) {
            calByCostElementMap.put(costAccountId, Boolean.FALSE);
        }
        if (costAccountIds.isEmpty()) {
            return calByCostElementMap;
        }
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount",
                "id,calpolicy.calbycostelement", new QFilter[] {new QFilter("id", "in", costAccountIds)})) {
            calByCostElementMap.put(account.getLong("id"), account.getBoolean("calpolicy.calbycostelement"));
        }
        return calByCostElementMap;
    }
}
