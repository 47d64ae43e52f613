/*
 * Re-matches the calculation range on existing bill entries and can also recompute their
 * calculation dimension. handle loads all bills of one entity for the configured cost accounts
 * from startDate on, and groups those accounts' ranges by cost account. For each entry it asks
 * CostAdjustBillOpHelper.matchCalRange for a range and writes the range id back. With dimension
 * matching on, the dimension comes from the range-and-material mapping if one exists and from the
 * range otherwise. Bills are saved in batches of updateBatch; the setters must run before handle,
 * since costActIds and startDate go straight into the filter.
 */
package kd.fi.cal.business.calculate.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 核算域重算：按成本账簿的核算范围（划分依据）重新匹配单据分录的核算范围，并按物料核算维度/核算范围重新取核算维度，
 * 回写到单据分录。
 */
public class DomainReCalHandle {

    private List<Long> costActIds;

    private QFilter billFs;

    private Date startDate;

    /**
     * Bills per save call; Lists.partition rejects values below 1.
     */
    private int updateBatch = 10000;

    /**
     * 是否同时匹配核算维度；否则只匹配核算范围
     */
    private boolean isMatchRangeDimAcct;

    public void setCostActIds(List<Long> costActIds) {
        this.costActIds = costActIds;
    }

    public void setBillFs(QFilter billFs) {
        this.billFs = billFs;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setUpdateBatch(int updateBatch) {
        this.updateBatch = updateBatch;
    }

    public void setIsMatchRangeDimAcct(boolean isMatchRangeDimAcct) {
        this.isMatchRangeDimAcct = isMatchRangeDimAcct;
    }

    /**
     * 重算一个单据实体：记账日期不早于起始日期、属于指定成本账簿且满足过滤条件的单据。
     */
    public void handle(String billEntityNumber) {
        // The first segment of the calrange field path is taken as the entry collection key; a
        // path without a dot makes substring throw.
        String calrangePath = CommonUtils.getFieldPath(billEntityNumber, "calrange");
        String entryKey = calrangePath.substring(0, calrangePath.indexOf('.'));
        QFilter filter = new QFilter("costaccount", "in", costActIds);
        filter.and("bookdate", ">=", startDate);
        if (billFs != null) {
            filter.and(billFs);
        }
        DynamicObject[] bills = loadAll(billEntityNumber, filter);
        if (bills.length == 0) {
            return;
        }
        // 成本账簿 → 核算范围
        Map<Long, List<DynamicObject>> costAccountRanges = new HashMap<>(16);
        List<Long> rangeIds = new ArrayList<>(16);
        for (DynamicObject range : loadAll("cal_bd_calrange", new QFilter("costaccount", "in", costActIds))) {
            // Ranges are grouped by the id of their cost account so each bill finds its candidate
            // ranges with one lookup.
            costAccountRanges.computeIfAbsent(range.getLong("costaccount.id"), k -> new ArrayList<>(16)).add(range);
            rangeIds.add(range.getLong("id"));
        }
        // 核算范围_物料 → 物料核算维度
        Map<String, Long> rangeMaterialDims = new HashMap<>(16);
        // The material mapping is queried only when dimension matching is on and ranges exist;
        // otherwise the map stays empty.
        if (isMatchRangeDimAcct && !rangeIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("cal_bd_materialdimension", "calrange,entry.material,entry.caldimension",
                    new QFilter[] {new QFilter("calrange", "in", rangeIds)})) {
                // Key example: range 7 and material 42 give "7_42", the same form built below for
                // the lookup.
                rangeMaterialDims.put(row.getLong("calrange") + "_" + row.getLong("entry.material"), row.getLong("entry.caldimension"));
            }
        }
        for (DynamicObject bill : bills) {
            List<DynamicObject> ranges = costAccountRanges.get(bill.getLong("costaccount.id"));
            // Bills whose cost account has no ranges are left unchanged but are still saved below.
            if (ranges == null) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                DynamicObject range = CostAdjustBillOpHelper.matchCalRange(ranges, entry);
                if (range == null) {
                    // Entries with no matching range keep their current range and dimension.
                    continue;
                }
                entry.set("calrange_id", range.getLong("id"));
                if (isMatchRangeDimAcct) {
                    Long dim = rangeMaterialDims.get(range.getLong("id") + "_" + entry.getLong("material.id"));
                    // Falls back to the range's own dimension when no material-specific mapping
                    // exists.
                    entry.set("caldimension_id", dim != null ? dim : range.getLong("caldimension.id"));
                }
            }
        }
        for (List<DynamicObject> batch : Lists.partition(Arrays.asList(bills), updateBatch)) {
            SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Queries ids first and then loads full objects by primary key; the LinkedHashSet keeps query
     * order and drops repeated ids.
     */
    private DynamicObject[] loadAll(String entity, QFilter filter) {
        Set<Object> pks = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter.toArray())) {
            pks.add(row.getLong("id"));
        }
        if (pks.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }
}
