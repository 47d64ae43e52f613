/*
 * Sets each entry's pricing method from its accounting range in three passes. It first collects
 * range ids from all entries of the bills given at construction, then loads the range-level and
 * per-material methods for those ranges. Finally it writes the chosen value into the entries in
 * memory; nothing is saved here.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 根据核算范围处理计价方法：分录的计价方法取核算范围下物料的计价方法（cal_bd_materialaccounttype），
 * 没有时取核算范围的计价方法；都没有时保留原值
 */
public class AccountType4CostAdjustHelper {

    private final DynamicObject[] bills;

    public AccountType4CostAdjustHelper(DynamicObject[] bills) {
        this.bills = bills;
    }

    public void handleCalRangeAccountType() {
        Set<Long> calRangeIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Entries with range id 0 are skipped both here and when values are written back.
                if (entry.getLong("calrange_id") != 0L) {
                    calRangeIds.add(entry.getLong("calrange_id"));
                }
            }
        }
        // If no entry has a range, no query runs and no entry changes.
        if (calRangeIds.isEmpty()) {
            return;
        }
        Map<Long, String> rangeAccountTypeMap = new HashMap<>(16);
        for (DynamicObject range : QueryServiceHelper.query("cal_bd_calrange", "id,accounttype",
                new QFilter[] {new QFilter("id", "in", calRangeIds)})) {
            rangeAccountTypeMap.put(range.getLong("id"), range.getString("accounttype"));
        }
        // 核算范围|物料 -> 计价方法
        Map<String, String> materialAccountTypeMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_materialaccounttype", "calrange,entry.material,entry.accounttype",
                new QFilter[] {new QFilter("calrange", "in", calRangeIds)})) {
            // putIfAbsent keeps the first row read when a range lists the same material twice.
            materialAccountTypeMap.putIfAbsent(row.getLong("calrange") + "|" + row.getLong("entry.material"),
                    row.getString("entry.accounttype"));
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                long calRangeId = entry.getLong("calrange_id");
                if (calRangeId == 0L) {
                    continue;
                }
                // Example: an entry with range 11 and material 22 looks up the key 11|22; if that
                // gives nothing, range 11's own method is used.
                String accountType = materialAccountTypeMap.get(calRangeId + "|" + entry.getLong("material_id"));
                if (StringUtils.isEmpty(accountType)) {
                    accountType = rangeAccountTypeMap.get(calRangeId);
                }
                // If neither lookup gives a value, accounttype keeps its current value.
                if (StringUtils.isNotEmpty(accountType)) {
                    entry.set("accounttype", accountType);
                }
            }
        }
    }
}
