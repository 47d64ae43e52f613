/*
 * Reuses BalanceCalculator's update and reverse against cal_purpricediffbal. update counts only
 * adjustment bills whose create type is the purchase write-off value, while reverse handles any
 * listed entry that has a link row there.
 */
package kd.fi.cal.business.balance;

import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;

/**
 * 采购差异余额表（cal_purpricediffbal）：采购核销生成的成本调整单分录的调整金额即采购价差，
 * 按余额维度和期间记入，反审核冲回
 */
public class PurPriceDiffCalculator {

    private static final String PURPRICEDIFF = "cal_purpricediffbal";

    public void updatePurPriceDiff4CostAdjust(Object[] entryIds) {
        new BalanceCalculator().update(PURPRICEDIFF, entryIds,
                new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue()));
    }

    public void updatePurPriceDiff4CostAdjustDel(Object[] entryIds) {
        new BalanceCalculator().reverse(PURPRICEDIFF, entryIds);
    }
}
