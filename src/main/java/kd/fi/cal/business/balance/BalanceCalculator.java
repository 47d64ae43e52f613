/*
 * Records cost adjustment entry amounts into a balance entity, per dimension key and period, and
 * takes them back out. update groups the queried entry rows by dimension key plus period, then
 * loads or creates one balance per group. It adds each entry's adjustment amount to actualcost,
 * appends a link row (bill, entry, amount) to the balance's entryentity, and saves all touched
 * balances in one call. reverse finds balances through those link rows, subtracts each matching
 * link amount and removes the link, so it undoes only what update recorded. The public methods
 * target cal_balance, while the package-level ones take the target entity as an argument.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 旧余额模型（cal_balance）：成本调整单分录的调整金额按余额维度和期间记入余额，
 * 每笔调整记在余额的分录上（调整单、调整单分录、金额），反审核按这些记录冲回
 */
public class BalanceCalculator {

    private static final String BALANCE = "cal_balance";
    private static final String COSTADJUST = "cal_costadjust_subentity";

    /**
     * Adds the given entries' adjustment amounts to cal_balance with no restriction on the
     * adjustment bill.
     */
    public void updateBalance4CostAdjust(Object[] entryIds) {
        update(BALANCE, entryIds, null);
    }

    public void updateBalance4CostAdjustDel(Object[] entryIds) {
        reverse(BALANCE, entryIds);
    }

    /**
     * 调整单分录对应的余额：balanceid, costadjustbillid, entryid
     */
    public DataSet getCostAdjustsBalance(Object[] billIds) {
        // Bill ids go through toLongSet, so nulls are dropped; the query returns one row per link
        // row that points at one of these bills.
        QFilter filter = new QFilter("entryentity.adjbillid", "in", BalanceDimHelper.toLongSet(Arrays.asList(billIds)));
        return QueryServiceHelper.queryDataSet(getClass().getName(), BALANCE,
                "id as balanceid,entryentity.adjbillid as costadjustbillid,entryentity.adjentryid as entryid",
                new QFilter[] {filter}, null);
    }

    /**
     * 把调整单分录（可再按 billFilter 限定）的调整金额记入 balanceEntity 的余额
     */
    void update(String balanceEntity, Object[] entryIds, QFilter billFilter) {
        // Null or empty input returns without querying or saving anything.
        if (entryIds == null || entryIds.length == 0) {
            return;
        }
        // Entry ids may arrive as numbers or numeric strings; toLongSet turns both into Longs for
        // the in filter.
        QFilter filter = new QFilter(BalanceDimHelper.ENTRY + ".id", "in", BalanceDimHelper.toLongSet(Arrays.asList(entryIds)));
        if (billFilter != null) {
            filter.and(billFilter);
        }
        // Keyed by dimension key + "#" + period, so entries with the same dimensions and period
        // add onto one balance object before a single save; e.g. amounts 100 and -30 on the same
        // key add 70 to actualcost.
        Map<String, DynamicObject> balances = new HashMap<>(16);
        for (DynamicObject row : BalanceDimHelper.queryEntryRows(COSTADJUST, filter, false)) {
            String keyCol = BalanceDimHelper.getKeyCol(row);
            long periodId = row.getLong("period");
            // computeIfAbsent loads or creates a balance only on the first row of a key within
            // this call; later rows of that key reuse the same in-memory object.
            DynamicObject balance = balances.computeIfAbsent(keyCol + "#" + periodId,
                    k -> loadOrNewBalance(balanceEntity, keyCol, periodId, row));
            // A null adjustment amount counts as zero, but a link row is still written for that
            // entry.
            BigDecimal adjustAmt = BalanceDimHelper.nvl(row.getBigDecimal("adjustamt"));
            balance.set("actualcost", balance.getBigDecimal("actualcost").add(adjustAmt));
            // The link row is what reverse later matches on adjentryid to subtract exactly this
            // amount.
            DynamicObject link = balance.getDynamicObjectCollection("entryentity").addNew();
            link.set("adjbillid", row.getLong("billid"));
            link.set("adjentryid", row.getLong("entryid"));
            link.set("adjustamt", adjustAmt);
        }
        if (!balances.isEmpty()) {
            SaveServiceHelper.save(balances.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 冲回这些调整单分录记入 balanceEntity 余额的金额
     */
    void reverse(String balanceEntity, Object[] entryIds) {
        if (entryIds == null || entryIds.length == 0) {
            return;
        }
        Set<Long> ids = BalanceDimHelper.toLongSet(Arrays.asList(entryIds));
        // Loads only balances that hold at least one link to these entries; the same id set is
        // checked again below because a balance can also hold links to other entries.
        DynamicObject[] balances = BusinessDataServiceHelper.load(balanceEntity, "id,actualcost,entryentity",
                new QFilter[] {new QFilter("entryentity.adjentryid", "in", ids)});
        for (DynamicObject balance : balances) {
            DynamicObjectCollection links = balance.getDynamicObjectCollection("entryentity");
            // Removing through the iterator drops matched links while the collection is being
            // walked.
            for (Iterator<DynamicObject> it = links.iterator(); it.hasNext(); ) {
                DynamicObject link = it.next();
                if (ids.contains(link.getLong("adjentryid"))) {
                    // Subtracts the amount stored on the link, not the entry's current amount, so
                    // the balance goes back by what update added even if the entry changed
                    // afterwards.
                    balance.set("actualcost", balance.getBigDecimal("actualcost").subtract(link.getBigDecimal("adjustamt")));
                    it.remove();
                }
            }
        }
        if (balances.length > 0) {
            SaveServiceHelper.save(balances);
        }
    }

    /**
     * Looks up a balance by key and period and uses the first match if several load. A new balance
     * gets its dimension values from the first entry row of its key, and actualcost starts at zero
     * so the later add works.
     */
    private static DynamicObject loadOrNewBalance(String balanceEntity, String keyCol, long periodId, DynamicObject row) {
        QFilter filter = new QFilter("keycol", "=", keyCol);
        filter.and("period", "=", periodId);
        DynamicObject[] balances = BusinessDataServiceHelper.load(balanceEntity, "id,keycol,period,actualcost,entryentity",
                new QFilter[] {filter});
        if (balances.length > 0) {
            return balances[0];
        }
        DynamicObject balance = BusinessDataServiceHelper.newDynamicObject(balanceEntity);
        BalanceDimHelper.setDims(balance, row);
        balance.set("keycol", keyCol);
        balance.set("period", periodId);
        balance.set("actualcost", BigDecimal.ZERO);
        return balance;
    }
}
