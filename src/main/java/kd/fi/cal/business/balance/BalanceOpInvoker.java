/*
 * Posts bill entries to the new balance model and reverses those postings. invokeBalOp reads the
 * entry and detail rows of the bills and skips bills that already have postings. It adds each
 * row's amount to a balance keyed by dimension key and period, and builds one posting per row that
 * keeps the amount, key and period. invokeBalReverseOp reads those postings back, subtracts each
 * amount from its key-period balance, and deletes the postings with direct SQL. setEntity must be
 * called first, because both the posted-bill lookup and the entry query use that entity.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.fi.cal.common.util.CommonUtils;

/**
 * 新余额模型：单据（成本调整单 cal_costadjust_subentity、标准成本差异单 cal_stdcostdiffbill）按明细行过账到
 * 余额过账表 t_cal_bal_sp（单据、明细、维度键、期间、金额），并按维度键和期间累计到余额表 t_cal_bal；
 * 反向操作按单据的过账记录冲回余额并删除过账记录
 */
public class BalanceOpInvoker {

    private static final String BAL = "cal_bal";
    private static final String BAL_SP = "cal_bal_sp";

    /**
     * Bill entity number; it is stored on each posting and scopes both the posted-bill lookup and
     * the reversal, so the same bill id in different entities stays separate.
     */
    private String entity;

    public void setEntity(String entityNumber) {
        this.entity = entityNumber;
    }

    public void invokeBalOp(Set<Long> billIds, BalanceSourceEnum source) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // 已过账的单据不重复过账
        QFilter postedFilter = new QFilter("entity", "=", entity);
        // A bill counts as posted if any posting row exists for it, so it is skipped as a whole.
        postedFilter.and("billid", "in", billIds);
        Set<Long> postedBillIds = new HashSet<>(16);
        for (DynamicObject posting : QueryServiceHelper.query(BAL_SP, "billid", postedFilter.toArray())) {
            postedBillIds.add(posting.getLong("billid"));
        }
        Map<String, DynamicObject> balances = new HashMap<>(16);
        List<DynamicObject> postings = new ArrayList<>(16);
        for (DynamicObject row : BalanceDimHelper.queryEntryRows(entity, new QFilter("id", "in", billIds), true)) {
            if (postedBillIds.contains(row.getLong("billid"))) {
                continue;
            }
            // 无明细的分录按分录金额过账
            long detailId = row.getLong("detailid");
            // Example: an entry with details of 40 and 60 gives two rows that post 40 and 60; an
            // entry without details gives one row with detailid 0 that posts its adjustamt.
            BigDecimal amount = BalanceDimHelper.nvl(detailId != 0L ? row.getBigDecimal("detailamt") : row.getBigDecimal("adjustamt"));
            String keyCol = BalanceDimHelper.getKeyCol(row);
            long periodId = row.getLong("period");
            // One balance object per key and period is loaded or created once here and collects
            // every row's amount before the single save.
            DynamicObject balance = balances.computeIfAbsent(keyCol + "#" + periodId, k -> loadOrNewBal(keyCol, periodId, row));
            balance.set("actualcost", balance.getBigDecimal("actualcost").add(amount));

            DynamicObject posting = BusinessDataServiceHelper.newDynamicObject(BAL_SP);
            posting.set("entity", entity);
            // A null source leaves the posting's source empty.
            posting.set("source", source == null ? null : source.getValue());
            posting.set("billid", row.getLong("billid"));
            posting.set("billentryid", row.getLong("entryid"));
            // The posting's entryid holds the detail id when there is one and the entry id
            // otherwise, while billentryid always keeps the entry.
            posting.set("entryid", detailId != 0L ? detailId : row.getLong("entryid"));
            posting.set("keycol", keyCol);
            posting.set("period", periodId);
            posting.set("actualcost", amount);
            postings.add(posting);
        }
        // Each row adds to a balance and creates a posting together, so empty balances also means
        // there are no postings.
        if (!balances.isEmpty()) {
            SaveServiceHelper.save(balances.values().toArray(new DynamicObject[0]));
            SaveServiceHelper.save(postings.toArray(new DynamicObject[0]));
        }
    }

    public void invokeBalReverseOp(Set<Long> billIds, BalanceSourceEnum source) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("entity", "=", entity);
        filter.and("billid", "in", billIds);
        Map<String, DynamicObject> balances = new HashMap<>(16);
        List<Object> postingIds = new ArrayList<>(16);
        // Balances are found by the key and period stored on each posting, not recomputed from the
        // bill, so the reversal lands on the same balance that was credited.
        for (DynamicObject posting : QueryServiceHelper.query(BAL_SP, "id,keycol,period,actualcost", filter.toArray())) {
            String keyCol = posting.getString("keycol");
            long periodId = posting.getLong("period");
            // row is null here, so a balance that no longer exists is recreated with only key,
            // period and zero cost, and no dimension values.
            DynamicObject balance = balances.computeIfAbsent(keyCol + "#" + periodId, k -> loadOrNewBal(keyCol, periodId, null));
            balance.set("actualcost", balance.getBigDecimal("actualcost").subtract(posting.getBigDecimal("actualcost")));
            postingIds.add(posting.getLong("id"));
        }
        if (postingIds.isEmpty()) {
            return;
        }
        // Balance changes are saved first; the delete then removes, by id, exactly the postings
        // whose amounts were subtracted.
        SaveServiceHelper.save(balances.values().toArray(new DynamicObject[0]));
        DB.execute(CommonUtils.getCalDBRouteKey(),
                new SqlBuilder().append("delete from t_cal_bal_sp where").appendIn("fid", postingIds.toArray()));
    }

    /**
     * Returns the first stored balance for the key and period, or a new one with zero actualcost;
     * dimension values are copied only when a source row is given.
     */
    private static DynamicObject loadOrNewBal(String keyCol, long periodId, DynamicObject row) {
        QFilter filter = new QFilter("keycol", "=", keyCol);
        filter.and("period", "=", periodId);
        DynamicObject[] balances = BusinessDataServiceHelper.load(BAL, "id,keycol,period,actualcost", new QFilter[] {filter});
        if (balances.length > 0) {
            return balances[0];
        }
        DynamicObject balance = BusinessDataServiceHelper.newDynamicObject(BAL);
        if (row != null) {
            BalanceDimHelper.setDims(balance, row);
        }
        balance.set("keycol", keyCol);
        balance.set("period", periodId);
        balance.set("actualcost", BigDecimal.ZERO);
        return balance;
    }
}
