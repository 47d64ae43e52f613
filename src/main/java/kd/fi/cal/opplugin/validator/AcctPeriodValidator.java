/*
 * Adds an error to each bill whose cost account has no current period or whose periodid differs
 * from it, caching current periods per cost account within this validator instance.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * Period check: the bill's period (periodid) must be the current period of its cost account.
 */
public class AcctPeriodValidator extends AbstractValidator {
    private Map<Long, DynamicObject> currentPeriodCache = new HashMap<>(16);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject currentPeriod = this.getCurrentPeriod(bill.getLong("costaccount_id"));
            // A null period is reported as the cost account not having finished initialization.
            if (null == currentPeriod) {
                this.addMessage(dataEntity, ResManager.loadKDString("成本账簿未结束初始化。", "CostAdjustBillSubmitOp_0", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
            } else if (bill.getLong("periodid_id") != currentPeriod.getLong("id")) {
                String msg = ResManager.loadKDString("单据期间不是成本账簿的当前期间“%s”。", "AcctPeriodValidator_0", "fi-cal-opplugin", new Object[0]);
                this.addMessage(dataEntity, String.format(msg, currentPeriod.getString("name")), ErrorLevel.Error);
            }
        }
    }

    private DynamicObject getCurrentPeriod(long costAccountId) {
        DynamicObject period = this.currentPeriodCache.get(costAccountId);
        // A found period is reused, so ten bills on account 5 need one lookup. A null result is
        // stored too, but get returns null for it as well, so the next bill of that account
        // queries again.
        if (null == period) {
            period = PeriodHelper.getCurrentPeriod(costAccountId);
            this.currentPeriodCache.put(costAccountId, period);
        }
        return period;
    }
}
