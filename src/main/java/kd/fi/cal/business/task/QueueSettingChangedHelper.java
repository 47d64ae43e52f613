/*
 * Reassigns the queue type of the cost records for one cost account and bill type. It loads the
 * records, then reads the enabled queue settings in id order. Each setting's stored filter is run
 * as a query limited to the same account and bill type, and every matched record id is mapped to
 * that setting's queue. Only records whose queue actually changes are saved, and the totals are
 * logged. getEnabledSettings is public as well, for callers that need the setting list.
 */
package kd.fi.cal.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 队列分工变更后重新分工：成本账簿 + 单据类型下的成本记录按启用的队列分工重新分配队列类型。
 * A setting with a filter takes the records its filter matches (settings in id order, the first
 * match wins); the remaining records take the queue of the setting without a filter, or the
 * default queue when there is none.
 */
public class QueueSettingChangedHelper {

    private static final Log logger = LogFactory.getLog(QueueSettingChangedHelper.class);

    private static final String COSTRECORD = "cal_costrecord";
    private static final String QUEUESETTING = "cal_queuesetting";
    /** 默认队列 */
    public static final String DEFAULT_QUEUETYPE = "0";

    /**
     * Returns without doing anything when either key is missing or the pair has no cost records.
     */
    public static void separateTask(Long costAccountId, String billTypeId) {
        if (costAccountId == null || StringUtils.isEmpty(billTypeId)) {
            return;
        }
        QFilter recordFilter = new QFilter("costaccount", "=", costAccountId);
        recordFilter.and("bizentityobject", "=", billTypeId);
        // Only id and queuetype are loaded, which is enough to compare and save.
        DynamicObject[] costRecords = BusinessDataServiceHelper.load(COSTRECORD, "id,queuetype", recordFilter.toArray());
        if (costRecords.length == 0) {
            return;
        }

        DynamicObjectCollection settings = getEnabledSettings(costAccountId, billTypeId);

        String commonQueueType = null;
        // Maps record id to queue type from filtered settings; putIfAbsent keeps the first
        // matching setting.
        Map<Object, String> recordQueueTypes = new HashMap<>(costRecords.length);
        MainEntityType costRecordType = EntityMetadataCache.getDataEntityType(COSTRECORD);
        for (DynamicObject setting : settings) {
            String filterStr = setting.getString("filterstr_tag");
            if (StringUtils.isBlank(filterStr)) {
                // 无筛选条件的队列分工适用于其余全部成本记录
                if (commonQueueType == null) {
                    // Only the first unfiltered setting in id order sets the fallback; later
                    // unfiltered settings are skipped.
                    commonQueueType = setting.getString("queuetype");
                }
                continue;
            }
            // The stored JSON is turned into a filter condition and built against the cost record
            // metadata.
            FilterCondition condition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(costRecordType, condition);
            filterBuilder.buildFilter();
            QFilter matchFilter = new QFilter("costaccount", "=", costAccountId);
            matchFilter.and("bizentityobject", "=", billTypeId);
            // If the condition builds to no QFilter, the setting matches every record of the
            // account and bill type.
            if (filterBuilder.getQFilter() != null) {
                matchFilter.and(filterBuilder.getQFilter());
            }
            // Each filtered setting costs one query; a record matched by settings 10 and 20 keeps
            // the queue of 10.
            for (DynamicObject row : QueryServiceHelper.query(COSTRECORD, "id", matchFilter.toArray())) {
                recordQueueTypes.putIfAbsent(row.getLong("id"), setting.getString("queuetype"));
            }
        }
        // Example: if every setting has a filter, unmatched records fall back to queue "0".
        if (commonQueueType == null) {
            commonQueueType = DEFAULT_QUEUETYPE;
        }

        List<DynamicObject> changed = new ArrayList<>(costRecords.length);
        for (DynamicObject costRecord : costRecords) {
            String queueType = recordQueueTypes.getOrDefault(costRecord.getLong("id"), commonQueueType);
            // Records already on the computed queue are not saved, so a rerun with unchanged
            // settings saves nothing.
            if (!queueType.equals(costRecord.getString("queuetype"))) {
                costRecord.set("queuetype", queueType);
                changed.add(costRecord);
            }
        }
        // The save is skipped entirely when no record changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        // Logs both the loaded count and the changed count.
        logger.info("QueueSettingChangedHelper: costaccount={}, billtype={}, records={}, changed={}", costAccountId, billTypeId, costRecords.length, changed.size());
    }

    /**
     * 成本账簿 + 单据类型下启用的队列分工，按 id 顺序
     */
    public static DynamicObjectCollection getEnabledSettings(Object costAccountId, Object billTypeId) {
        // Enable is compared with the string "1", and sorting by id gives the order that decides
        // the first match.
        QFilter settingFilter = new QFilter("costaccount", "=", costAccountId);
        settingFilter.and("billtype", "=", billTypeId);
        settingFilter.and("enable", "=", "1");
        return QueryServiceHelper.query(QUEUESETTING, "id,queuetype,filterstr_tag", settingFilter.toArray(), "id");
    }
}
