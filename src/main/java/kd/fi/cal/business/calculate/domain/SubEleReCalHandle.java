/*
 * Adds zero-amount detail rows so that each qualifying entry of the given bills carries every cost
 * sub-element and element pair returned by CostElementHelper.getAllCostEle4InitBill. One query
 * returns a row per entry detail, and entries whose cost account is not flagged for cost elements
 * are skipped. The existing pairs are collected per entry, and each missing pair becomes a row for
 * CostElementHelper.insertDetailRows.
 */
package kd.fi.cal.business.calculate.domain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;

/**
 * 子要素补全：按成本要素核算的成本账簿，审核的调整单每个分录都要有全部启用的成本子要素明细，缺少的补金额为 0 的行
 */
public class SubEleReCalHandle {

    /**
     * @param entryIds 只补这些分录；为空时补单据的全部分录
     */
    public static void completeAllSubELe4AdjOrInitBillAudit(Long[] billIds, String entityNumber, Set<Long> entryIds) {
        // billIds must not be null; an empty array returns at once.
        if (billIds.length == 0) {
            return;
        }
        List<Long[]> allElements = CostElementHelper.getAllCostEle4InitBill();
        String select = "id,costaccount,currency,entryentity.id as entryid,entryentity.material as material,"
                + "entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.costelement as costelement";
        Map<Long, Boolean> accountByElementMap = new HashMap<>(4);
        Map<Long, Object[]> entryInfoMap = new HashMap<>(16);
        Map<Long, Set<String>> entryElementsMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, select,
                new QFilter[] {new QFilter("id", "in", Arrays.asList(billIds))})) {
            long entryId = row.getLong("entryid");
            // entryId 0 comes from a bill without entries; a non-empty entryIds limits the work to
            // those entries.
            if (entryId == 0L || (entryIds != null && !entryIds.isEmpty() && !entryIds.contains(entryId))) {
                continue;
            }
            long costAccountId = row.getLong("costaccount");
            // Each account's flag is fetched once and cached in accountByElementMap.
            if (!accountByElementMap.computeIfAbsent(costAccountId, ParamsHelper::getCostElementByCostAccount)) {
                continue;
            }
            // Material and currency are the same on every detail row of an entry, so overwriting
            // keeps the same values.
            entryInfoMap.put(entryId, new Object[] {row.getLong("material"), row.getLong("currency")});
            Set<String> elements = entryElementsMap.computeIfAbsent(entryId, k -> new HashSet<>(16));
            // A detail without a sub-element, or an entry without details, still registers the
            // entry with its set, so the entry receives every pair that is missing.
            if (row.getLong("costsubelement") != 0L) {
                elements.add(row.getLong("costsubelement") + "|" + row.getLong("costelement"));
            }
        }
        List<Object[]> rows = new ArrayList<>(16);
        for (Map.Entry<Long, Object[]> entryInfo : entryInfoMap.entrySet()) {
            Set<String> elements = entryElementsMap.get(entryInfo.getKey());
            for (Long[] element : allElements) {
                // Example: if the full list is (s1,e1) and (s2,e1) and an entry holds only s1|e1,
                // one zero row for s2,e1 is added.
                if (!elements.contains(element[0] + "|" + element[1])) {
                    // Array order is amount, entry id, sub-element, element, material, currency.
                    rows.add(new Object[] {BigDecimal.ZERO, entryInfo.getKey(), element[0], element[1],
                            entryInfo.getValue()[0], entryInfo.getValue()[1]});
                }
            }
        }
        CostElementHelper.insertDetailRows(rows);
    }
}
