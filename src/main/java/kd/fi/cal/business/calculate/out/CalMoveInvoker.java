/*
 * Applies or removes cost adjustment amounts on two costing structures according to flag, where
 * "1" adds and any other value removes. doCalAdjBill keeps only moving-average entries, groups
 * them by dimension key, adds or subtracts each adjustment on the matching moving-average record,
 * and recomputes its unit cost. doCalAdjBillFifo keeps only FIFO entries of one cost account, and
 * either saves a new period layer per entry or deletes those entries' layers by SQL.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceDimHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 调整单纳入（flag "1"）或移出（flag "0"）出库核算：
 * 移动平均法的分录把调整金额计入核算维度的移动平均成本（cal_movingavgcost）并重算单价；
 * 先进先出法的分录在先进先出期间余额（cal_balance_fifo_period）上增加或删除以调整单分录为批次的调整层
 */
public class CalMoveInvoker {

    private static final String MOVINGAVG = "cal_movingavgcost";
    private static final String FIFO_PERIOD = "cal_balance_fifo_period";
    private static final String ADD = "1";

    public void doCalAdjBill(Long[] billIds, String entityNumber, String flag) {
        if (billIds == null || billIds.length == 0) {
            return;
        }
        Map<String, DynamicObject> avgCosts = new HashMap<>(16);
        for (DynamicObject row : BalanceDimHelper.queryEntryRows(entityNumber, new QFilter("id", "in", Arrays.asList(billIds)), false)) {
            if (!AccountTypeEnum.MOVING_AVERAGE.getValue().equals(row.getString("accounttype"))) {
                continue;
            }
            String keyCol = BalanceDimHelper.getKeyCol(row);
            // Moving-average records are keyed by dimension key alone, with no period.
            DynamicObject avgCost = avgCosts.computeIfAbsent(keyCol, k -> loadOrNewAvgCost(keyCol, row));
            BigDecimal adjustAmt = BalanceDimHelper.nvl(row.getBigDecimal("adjustamt"));
            BigDecimal actualCost = avgCost.getBigDecimal("actualcost");
            // Any flag other than "1", including null, subtracts.
            avgCost.set("actualcost", ADD.equals(flag) ? actualCost.add(adjustAmt) : actualCost.subtract(adjustAmt));
            BigDecimal qty = avgCost.getBigDecimal("baseqty");
            // Unit cost is recomputed only for nonzero quantity, at 10 decimal places rounded
            // half-up; e.g. cost 1000 over quantity 3 gives 333.3333333333, and with zero quantity
            // the old unit cost stays.
            if (qty.signum() != 0) {
                avgCost.set("unitcost", avgCost.getBigDecimal("actualcost").divide(qty, 10, RoundingMode.HALF_UP));
            }
        }
        if (!avgCosts.isEmpty()) {
            SaveServiceHelper.save(avgCosts.values().toArray(new DynamicObject[0]));
        }
    }

    public void doCalAdjBillFifo(Long[] billIds, String entityNumber, String flag, long costAccountId) {
        if (billIds == null || billIds.length == 0) {
            return;
        }
        QFilter filter = new QFilter("id", "in", Arrays.asList(billIds));
        // Limits the rows to bills of this cost account, which is also written on each layer and
        // used in the delete.
        filter.and("costaccount", "=", costAccountId);
        List<DynamicObject> layers = new ArrayList<>(16);
        List<Object> entryIds = new ArrayList<>(16);
        for (DynamicObject row : BalanceDimHelper.queryEntryRows(entityNumber, filter, false)) {
            if (!AccountTypeEnum.FIFO.getValue().equals(row.getString("accounttype"))) {
                continue;
            }
            // entryIds is used by both branches, while the layers list is saved only when adding.
            entryIds.add(row.getLong("entryid"));
            DynamicObject layer = BusinessDataServiceHelper.newDynamicObject(FIFO_PERIOD);
            layer.set("costaccount", costAccountId);
            layer.set("period", row.getLong("period"));
            layer.set("billno", row.getString("billno"));
            layer.set("billentryid", row.getLong("entryid"));
            layer.set("material", row.get("material"));
            layer.set("calrange", row.get("calrange"));
            // The layer carries the entry's adjustment amount as its actual cost, with null read
            // as zero.
            layer.set("actualcost", BalanceDimHelper.nvl(row.getBigDecimal("adjustamt")));
            layers.add(layer);
        }
        if (entryIds.isEmpty()) {
            return;
        }
        if (ADD.equals(flag)) {
            SaveServiceHelper.save(layers.toArray(new DynamicObject[0]));
        } else {
            // Removal deletes every layer of this cost account whose bill entry is one of these
            // entries, in any period.
            DB.execute(CommonUtils.getCalDBRouteKey(), new SqlBuilder()
                    .append("delete from t_cal_balance_fifo_period where fcostaccountid = ? and", costAccountId)
                    .appendIn("fbillentryid", entryIds.toArray()));
        }
    }

    /**
     * New records start with zero quantity and cost, and unitcost stays unset until a nonzero
     * quantity lets it be computed.
     */
    private static DynamicObject loadOrNewAvgCost(String keyCol, DynamicObject row) {
        DynamicObject[] avgCosts = BusinessDataServiceHelper.load(MOVINGAVG, "id,keycol,baseqty,actualcost,unitcost",
                new QFilter[] {new QFilter("keycol", "=", keyCol)});
        if (avgCosts.length > 0) {
            return avgCosts[0];
        }
        DynamicObject avgCost = BusinessDataServiceHelper.newDynamicObject(MOVINGAVG);
        BalanceDimHelper.setDims(avgCost, row);
        avgCost.set("keycol", keyCol);
        avgCost.set("baseqty", BigDecimal.ZERO);
        avgCost.set("actualcost", BigDecimal.ZERO);
        return avgCost;
    }
}
