/*
 * Sets the queuetype field on every entry of the selected bills. Settings are loaded once per cost
 * account and cached for the call. Each filtered setting is tested with a database existence query
 * on the bill id plus its condition.
 */
package kd.fi.cal.business.process.inner;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.task.QueueSettingChangedHelper;

/**
 * 分配线程ID：按成本账簿 + 单据类型下启用的队列分工（cal_queuesetting）给调整单分录分配队列类型。
 * 带筛选条件的队列分工按 id 顺序匹配单据，先匹配者优先；其余单据取无筛选条件的队列分工，都没有时为默认队列。
 */
public class QueueTypeHelper {

    /**
     * @param updateQueuetypeIds 只重新分配这些单据（id 字符串）；为空时分配全部单据
     */
    public static void assingQueueType4CostAdjust(DynamicObject[] bills, boolean isStdCostDiff, Set<String> updateQueuetypeIds) {
        if (bills == null || bills.length == 0) {
            return;
        }
        String billType = isStdCostDiff ? "cal_stdcostdiffbill" : "cal_costadjustbill";
        // If the bill type has no entity object row, every account gets an empty setting list and
        // all bills fall back to the default queue.
        DynamicObject billTypeObj = QueryServiceHelper.queryOne("bos_entityobject", "id",
                new QFilter[] {new QFilter("number", "=", billType)});
        Map<Long, DynamicObjectCollection> accountSettings = new HashMap<>(4);
        // The entity type used for filter building is taken from the first bill and applied to all
        // bills.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(bills[0].getDataEntityType().getName());
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            // A null or empty id set means every bill is assigned; otherwise bill ids are compared
            // as strings.
            if (updateQueuetypeIds != null && !updateQueuetypeIds.isEmpty()
                    && !updateQueuetypeIds.contains(String.valueOf(billId))) {
                continue;
            }
            long costAccountId = bill.getLong("costaccount_id");
            DynamicObjectCollection settings = accountSettings.computeIfAbsent(costAccountId, k -> {
                if (billTypeObj == null) {
                    return new DynamicObjectCollection();
                }
                return QueueSettingChangedHelper.getEnabledSettings(k, billTypeObj.get("id"));
            });
            String queueType = null;
            String commonQueueType = null;
            for (DynamicObject setting : settings) {
                String filterStr = setting.getString("filterstr_tag");
                if (StringUtils.isBlank(filterStr)) {
                    // Only the first setting with a blank filter counts as the common queue.
                    if (commonQueueType == null) {
                        commonQueueType = setting.getString("queuetype");
                    }
                    continue;
                }
                // Once a filtered setting has matched, later ones are not queried. Example:
                // settings S1 (filter, no match), S2 (blank, Q2) and S3 (filter, match, Q3) give
                // Q3; if S3 did not match, the bill gets Q2.
                if (queueType == null && matches(entityType, filterStr, billId)) {
                    queueType = setting.getString("queuetype");
                }
            }
            if (queueType == null) {
                queueType = commonQueueType == null ? QueueSettingChangedHelper.DEFAULT_QUEUETYPE : commonQueueType;
            }
            // All entries of a bill get the same queue type.
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                entry.set("queuetype", queueType);
            }
        }
    }

    private static boolean matches(MainEntityType entityType, String filterStr, long billId) {
        FilterCondition condition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
        filterBuilder.buildFilter();
        // Limiting to the bill id turns the condition into a yes/no test for that bill; a
        // condition that builds no QFilter leaves only the id test.
        QFilter filter = new QFilter("id", "=", billId);
        if (filterBuilder.getQFilter() != null) {
            filter.and(filterBuilder.getQFilter());
        }
        return QueryServiceHelper.exists(entityType.getName(), filter.toArray());
    }
}
