/*
 * Splits the entries of the given bills by account type. Standard-cost entries are only recorded
 * per bill in noInPoolBillEntryIdMap. Every other entry gets a cal_intimebufferpool row carrying
 * the action, bill, entry, cost account and queue type. For an unaudit that deletes the bill,
 * pending audit rows for the same entries are deleted instead of writing unaudit rows. Callers
 * construct the handle, call insertIntoPool, then read both getters; before that call the getters
 * return empty collections, and the fields are never cleared, so a second call adds to them.
 */
package kd.fi.cal.business.calculate.out;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 实时核算缓冲池（cal_intimebufferpool）：非标准成本法的分录按动作（审核/反审核）进入缓冲池，由实时核算按队列处理；
 * 标准成本法的分录不进入缓冲池，由调用方直接更新余额。
 * 反审核且删除单据时，缓冲池中尚未处理的审核记录直接删除，不再生成反审核记录。
 */
public class IntimeBufferPoolHandle {

    private static final String POOL = "cal_intimebufferpool";

    private final DynamicObject[] bills;
    private final String entityNumber;
    private final String action;
    private final boolean isDeleteBill;

    /** 单据 -> 未进入缓冲池的分录 */
    private final Map<Long, Set<Long>> noInPoolBillEntryIdMap = new HashMap<>(16);
    /** 有分录由缓冲池处理的单据 */
    private final Set<Long> billids = new HashSet<>(16);

    public IntimeBufferPoolHandle(DynamicObject[] bills, String entityNumber, String action, boolean isDeleteBill) {
        this.bills = bills;
        this.entityNumber = entityNumber;
        this.action = action;
        this.isDeleteBill = isDeleteBill;
    }

    public void insertIntoPool() {
        // Maps entry id to bill id for entries that go through the pool; its key set drives both
        // the cancel query and the second pass over the bills.
        Map<Long, Long> poolEntryBillMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                Long entryId = entry.getLong("id");
                if (AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))) {
                    noInPoolBillEntryIdMap.computeIfAbsent(billId, k -> new HashSet<>(16)).add(entryId);
                } else {
                    poolEntryBillMap.put(entryId, billId);
                }
            }
        }
        // When every entry is standard cost, nothing is queried or saved and billids stays empty.
        if (poolEntryBillMap.isEmpty()) {
            return;
        }
        Set<Long> cancelledEntryIds = new HashSet<>(16);
        // isDeleteBill has effect only together with the unaudit action; an audit, or an unaudit
        // that keeps the bill, writes new rows for every pooled entry.
        if (ActionEnum.UN_AUDIT.getValue().equals(action) && isDeleteBill) {
            // 尚未处理的审核记录与本次反审核相抵，直接删除
            QFilter filter = new QFilter("entity", "=", entityNumber);
            filter.and("action", "=", ActionEnum.AUDIT.getValue());
            filter.and("entryid", "in", poolEntryBillMap.keySet());
            List<Object> poolIds = new ArrayList<>(16);
            for (DynamicObject pooled : QueryServiceHelper.query(POOL, "id,entryid", filter.toArray())) {
                poolIds.add(pooled.getLong("id"));
                cancelledEntryIds.add(pooled.getLong("entryid"));
            }
            if (!poolIds.isEmpty()) {
                // The matched rows are removed with a direct delete on the pool table by fid.
                // Example: entry 2 has a pending audit row 900; row 900 is deleted and entry 2
                // lands in cancelledEntryIds, so no unaudit row is written for it.
                DB.execute(CommonUtils.getCalDBRouteKey(),
                        new SqlBuilder().append("delete from t_cal_intimebufferpool where").appendIn("fid", poolIds.toArray()));
            }
        }
        List<DynamicObject> poolRows = new ArrayList<>(16);
        Date now = new Date();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                Long entryId = entry.getLong("id");
                if (!poolEntryBillMap.containsKey(entryId)) {
                    continue;
                }
                // The bill is recorded before the cancel check, so a bill whose pooled entries
                // were all cancelled still counts as handled by the pool even though no row is
                // written for it.
                billids.add(bill.getLong("id"));
                if (cancelledEntryIds.contains(entryId)) {
                    continue;
                }
                DynamicObject poolRow = BusinessDataServiceHelper.newDynamicObject(POOL);
                poolRow.set("entity", entityNumber);
                poolRow.set("action", action);
                poolRow.set("billid", bill.getLong("id"));
                poolRow.set("entryid", entryId);
                poolRow.set("costaccount", bill.getLong("costaccount_id"));
                poolRow.set("queuetype", entry.getString("queuetype"));
                // All rows written by one call share the same createtime.
                poolRow.set("createtime", now);
                poolRows.add(poolRow);
            }
        }
        if (!poolRows.isEmpty()) {
            SaveServiceHelper.save(poolRows.toArray(new DynamicObject[0]));
        }
    }

    public Map<Long, Set<Long>> getNoInPoolBillEntryIdMap() {
        return noInPoolBillEntryIdMap;
    }

    public Set<Long> getBillids() {
        return billids;
    }
}
