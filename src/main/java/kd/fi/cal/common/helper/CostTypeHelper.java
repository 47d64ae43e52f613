/*
 * Resolves each bill's cost type from cal_costtypeassign. getCostTypeByBill queries the
 * assignments of all the bills' cost accounts once, newest effective date first. For each bill it
 * takes the first assignment that is already effective and whose non-empty dimensions match.
 * valueOf reads a field from the header, or else from the first entry. plain, idOf and isEmpty
 * normalize basedata objects, ids and blank values for comparison.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据的成本类型：取成本类型分配（cal_costtypeassign）中与单据成本账簿相同、其余维度（核算组织、库存组织、计价方法）
 * 为空或与单据相同、生效日期不晚于单据日期字段的记录，生效日期最晚者优先
 */
public class CostTypeHelper {

    private static final String ASSIGN = "cal_costtypeassign";

    /**
     * @param headerFields 依次为：日期字段、成本账簿字段，其后为匹配维度；单据头没有的字段取第一行分录的值
     * @return 单据 id -> 成本类型 id（无匹配时没有该单据）
     */
    public static Map<Long, Long> getCostTypeByBill(DynamicObject[] bills, String[] headerFields) {
        Map<Long, Long> billCostTypeMap = new HashMap<>(16);
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            // Bills without a cost account add id 0 to the query filter.
            costAccountIds.add(idOf(valueOf(bill, headerFields[1])));
        }
        StringBuilder select = new StringBuilder("costtype,effectdate");
        for (int i = 1; i < headerFields.length; i++) {
            // The bill field names are selected from the assignment entity too, so both entities
            // must name these fields the same. The date field is not selected.
            select.append(',').append(headerFields[i]);
        }
        DynamicObjectCollection assigns = QueryServiceHelper.query(ASSIGN, select.toString(),
                new QFilter[] {new QFilter(headerFields[1], "in", costAccountIds)}, "effectdate desc");
        for (DynamicObject bill : bills) {
            Date date = (Date) valueOf(bill, headerFields[0]);
            if (date == null) {
                // A bill without a date value is matched against the current time.
                date = new Date();
            }
            for (DynamicObject assign : assigns) {
                Date effectDate = assign.getDate("effectdate");
                // An assignment with no effective date counts as always effective.
                if (effectDate != null && effectDate.after(date)) {
                    continue;
                }
                // Because the list is sorted newest first, the first match is the latest effective
                // assignment. Example: with assignments effective in January and March, a bill
                // dated February skips March and uses January.
                boolean match = idOf(assign.get(headerFields[1])) == idOf(valueOf(bill, headerFields[1]));
                for (int i = 2; i < headerFields.length && match; i++) {
                    Object assignValue = assign.get(headerFields[i]);
                    // An empty dimension on the assignment acts as a wildcard.
                    if (isEmpty(assignValue)) {
                        continue;
                    }
                    // Values are compared as strings after basedata is reduced to its primary key,
                    // so id 42 on the bill equals 42 on the assignment.
                    match = String.valueOf(assignValue).equals(String.valueOf(plain(valueOf(bill, headerFields[i]))));
                }
                if (match) {
                    billCostTypeMap.put(bill.getLong("id"), assign.getLong("costtype"));
                    break;
                }
            }
        }
        return billCostTypeMap;
    }

    private static Object valueOf(DynamicObject bill, String field) {
        if (bill.containsProperty(field)) {
            return bill.get(field);
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
        // Only the first entry is consulted; values on later entries never take part in matching.
        if (!entrys.isEmpty() && entrys.get(0).containsProperty(field)) {
            return entrys.get(0).get(field);
        }
        return null;
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static long idOf(Object value) {
        Object plain = plain(value);
        // Null and non-numeric keys become 0, the same value as an unset cost account.
        return plain instanceof Number ? ((Number) plain).longValue() : 0L;
    }

    private static boolean isEmpty(Object value) {
        // Null, an empty string and numeric 0 all count as unset.
        return value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L);
    }
}
