/*
 * Fills in the period and the accounting range on cost adjustment bills. The constructor loads the
 * enabled, audited cal_bd_calrange records of each cost account on the given bills once, grouped
 * by cost account. handleBillCalRange reads only that cache, so it sees ranges only for accounts
 * present when the instance was built. handleBillPeriod is independent and looks up the period by
 * booking date. matchCalRange compares division-basis values through valueOf, which normalizes
 * basedata and empty values.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本调整单（及标准成本差异单）操作公共处理：期间、核算范围
 */
public class CostAdjustBillOpHelper {

    /** 成本账簿 -> 已审核且启用的核算范围 */
    private final Map<Long, List<DynamicObject>> costAccountCalRangeMap = new HashMap<>(16);

    /**
     * Bills without a cost account add nothing to the cache. If no bill has one, the cache stays
     * empty and handleBillCalRange changes no entry.
     */
    public CostAdjustBillOpHelper(DynamicObject[] bills) {
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            long costAccountId = bill.getLong("costaccount_id");
            if (costAccountId != 0L) {
                costAccountIds.add(costAccountId);
            }
        }
        if (costAccountIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and("enable", "=", "1");
        // Status C together with enable 1 keeps only audited, enabled ranges.
        filter.and("status", "=", "C");
        DynamicObject[] calRanges = BusinessDataServiceHelper.load("cal_bd_calrange",
                "id,number,costaccount,dividebasis,entry", new QFilter[] {filter});
        for (DynamicObject calRange : calRanges) {
            // Within each account, ranges keep their load order. This matters because
            // matchCalRange returns the first match.
            costAccountCalRangeMap.computeIfAbsent(calRange.getLong("costaccount_id"), k -> new ArrayList<>(16))
                    .add(calRange);
        }
    }

    /**
     * 处理期间：按记账日期取成本账簿所在期间
     */
    public void handleBillPeriod(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long costAccountId = bill.getLong("costaccount_id");
            Date bookdate = bill.getDate("bookdate");
            // Bills without a cost account or booking date keep their current period.
            if (costAccountId == 0L || bookdate == null) {
                continue;
            }
            DynamicObject period = PeriodHelper.getPeriodByDate(bookdate, costAccountId);
            // When no period covers the date, the existing period_id stays as it was.
            if (period != null) {
                bill.set("period_id", period.getLong("id"));
            }
        }
    }

    /**
     * 处理核算范围：分录未录核算范围时，取成本账簿下划分依据维度值与分录一致的核算范围；
     * 没有分录的核算范围适用于其余分录。找不到时保持为空。
     */
    public void handleBillCalRange(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            List<DynamicObject> calRanges = costAccountCalRangeMap.get(bill.getLong("costaccount_id"));
            if (calRanges == null) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // A range already entered on the entry is never overwritten.
                if (entry.getLong("calrange_id") != 0L) {
                    continue;
                }
                DynamicObject calRange = matchCalRange(calRanges, entry);
                if (calRange != null) {
                    entry.set("calrange", calRange);
                }
            }
        }
    }

    /**
     * 分录的划分依据字段取值与核算范围某一分录全部相同时匹配该范围；没有分录的核算范围为默认范围
     */
    public static DynamicObject matchCalRange(List<DynamicObject> calRanges, DynamicObject billEntry) {
        DynamicObject allRange = null;
        // Ranges without entries are catch-alls. The first such range is kept and returned only if
        // no specific range matches.
        for (DynamicObject calRange : calRanges) {
            DynamicObjectCollection rangeEntrys = calRange.getDynamicObjectCollection("entry");
            if (rangeEntrys.isEmpty()) {
                if (allRange == null) {
                    allRange = calRange;
                }
                continue;
            }
            DynamicObject dividebasis = calRange.getDynamicObject("dividebasis");
            String basis = dividebasis == null ? null : dividebasis.getString("dividebasis");
            // A specific range with no division basis can never match and is skipped; it is not
            // treated as a catch-all.
            if (basis == null || basis.isEmpty()) {
                continue;
            }
            String[] fields = basis.split(",");
            for (DynamicObject rangeEntry : rangeEntrys) {
                boolean match = true;
                for (String field : fields) {
                    // Empty names from stray commas, as in "a,,b", are ignored.
                    if (field.isEmpty()) {
                        continue;
                    }
                    // Every basis field must be equal for the same range entry. Example: with
                    // basis "warehouse,lot", a range entry of warehouse 10 and an empty lot
                    // matches a bill entry with warehouse 10 and no lot, but not one with lot 7.
                    if (!valueOf(rangeEntry, field).equals(valueOf(billEntry, field))) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return calRange;
                }
            }
        }
        return allRange;
    }

    /**
     * 维度值：基础资料取主键，空值与 0 都视为未录入
     */
    private static String valueOf(DynamicObject row, String field) {
        // A field missing on the row counts as empty, so it equals an empty value on the other
        // side.
        if (!row.containsProperty(field)) {
            return "";
        }
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Treating 0 like null makes an unset basedata id and an absent value compare equal.
        if (value == null || (value instanceof Number && ((Number) value).longValue() == 0L)) {
            return "";
        }
        return value.toString();
    }
}
