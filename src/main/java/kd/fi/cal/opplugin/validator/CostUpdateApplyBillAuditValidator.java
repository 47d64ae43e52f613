/*
 * Checks on audit that a cost update application bill has entries, that its cost account has a
 * current period, and that its effective book date is not before that period's begin date. A bill
 * stops at the first failure among the first two checks. Current periods are looked up once per
 * cost account, including accounts that have no period.
 */
package kd.fi.cal.opplugin.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 调成本申请单审核校验：账簿已结束初始化，记账日期不小于当期起始日期，至少有一条分录
 */
public class CostUpdateApplyBillAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, DynamicObject> costAccount2CurPeriodMap = new HashMap<>(16);
        for (ExtendedDataEntity billInfo : getDataEntities()) {
            DynamicObject bill = billInfo.getDataEntity();
            // An empty bill stops here, so no period lookup runs for it.
            if (bill.getDynamicObjectCollection("entryentity").isEmpty()) {
                addErrorMessage(billInfo, ResManager.loadKDString("单据必须至少有一条分录。", "CostUpdateApplyBillAuditValidator_0", "fi-cal-opplugin", new Object[0]));
                continue;
            }
            long costAccountId = bill.getLong("costaccount_id");
            DynamicObject period = costAccount2CurPeriodMap.get(costAccountId);
            // containsKey tells an account cached with a null period apart from one not yet looked
            // up. An account with no current period is therefore queried only once per batch,
            // because the null is stored with put.
            if (period == null && !costAccount2CurPeriodMap.containsKey(costAccountId)) {
                period = PeriodHelper.getCurrentPeriod(costAccountId);
                costAccount2CurPeriodMap.put(costAccountId, period);
            }
            if (period == null) {
                addErrorMessage(billInfo, ResManager.loadKDString("成本账簿未结束初始化。", "CostUpdateApplyBillAuditValidator_1", "fi-cal-opplugin", new Object[0]));
                continue;
            }
            // 记账日期为空时审核会取业务日期
            Date bookDate = bill.getDate("bookdate") == null ? bill.getDate("bizdate") : bill.getDate("bookdate");
            // A missing date counts as an error here: with neither bookdate nor bizdate set, the
            // bill is refused.
            if (bookDate == null || !DateUtils.compareDate(bookDate, period.getDate("begindate"))) {
                addErrorMessage(billInfo, ResManager.loadKDString("记账日期不能小于此成本账簿的当期期间起始日期。", "CostUpdateApplyBillAuditValidator_2", "fi-cal-opplugin", new Object[0]));
            }
        }
    }
}
