/*
 * Builds the two data sets used when issuing exceptional-cost bills: balance rows from whichever
 * balance entity the current model uses, and end-balance cost adjustment entries. Both carry the
 * dimension columns from getBalDimFields, so they can be matched on them.
 */
package kd.fi.cal.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 异常成本出单：余额与已出单的期末调整单按余额维度匹配
 */
public class ExceCostHelper {

    /**
     * 余额维度字段（带前缀）；按成本要素时加成本子要素
     */
    public static Set<String> getBalDimFields(String prefix, boolean costElement) {
        // LinkedHashSet keeps the order returned by getDimField and drops duplicates;
        // costsubelement, when requested, always comes last.
        Set<String> fields = new LinkedHashSet<>(16);
        for (String dim : CalBalanceModelHelper.getDimField()) {
            fields.add(prefix + dim);
        }
        if (costElement) {
            fields.add(prefix + "costsubelement");
        }
        return fields;
    }

    /**
     * 当前余额模型的余额行：id、期间、余额维度、金额（余额不分成本子要素，按成本要素核算的账簿同样取整行余额）
     */
    public static DataSet buildBalanceData(QFilter balFilter, boolean costElementByCostAccount) {
        // isNewBalance selects cal_bal over cal_balance; the select list is the same for both.
        String entity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        StringBuilder select = new StringBuilder("id,period,actualcost");
        for (String dim : getBalDimFields("", false)) {
            select.append(',').append(dim);
        }
        return QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), entity, select.toString(),
                new QFilter[] {balFilter}, null);
    }

    /**
     * 期末调整单（出单结果）按分录列出：余额维度 + costadjustbillid、costadjustbillno、exportflag（创建类型）、
     * exportflagbak（来源系统）、margin（调整金额）；periodId 为空时不限期间，includeUnaudited 为 false 时只取已审核的单据
     */
    public static DataSet createCostAdjust_matched_BALEND(boolean costElementByCostAccount, Set<String> balDimFields,
            QFilter[] adjFilters, Long costAccountId, Long periodId, boolean includeUnaudited) {
        StringBuilder select = new StringBuilder("id as costadjustbillid,billno as costadjustbillno,createtype as exportflag,"
                + "srcsys as exportflagbak,entryentity.adjustamt as margin");
        for (String dim : balDimFields) {
            // costaccount is a header field and keeps its name. Every other dimension is read from
            // entryentity and aliased back to its bare name, so with fields from
            // getBalDimFields("", ...) the columns carry the balance data set's names. Because
            // margin is an entry field, each row is one entry.
            select.append(',').append("costaccount".equals(dim) ? dim : "entryentity." + dim + " as " + dim);
        }
        QFilter filter = new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue());
        if (!includeUnaudited) {
            filter.and("billstatus", "=", "C");
        }
        filter.and("costaccount", "=", costAccountId);
        if (periodId != null) {
            filter.and("period", "=", periodId);
        }
        // Each extra filter is ANDed on; an empty array adds nothing.
        for (QFilter adjFilter : adjFilters) {
            filter.and(adjFilter);
        }
        return QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), "cal_costadjust_subentity", select.toString(),
                new QFilter[] {filter}, null);
    }
}
