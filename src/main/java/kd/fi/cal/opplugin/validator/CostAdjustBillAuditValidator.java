/*
 * Blocks audit of a cost adjustment bill when its cost account has no current period, or when the
 * book date is before that period's begin date. Current periods come from PeriodHelper and are
 * cached per cost account for the batch. The message for an early book date depends on difftype,
 * so plain adjustments and standard-cost difference bills get different wording.
 */
package kd.fi.cal.opplugin.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 成本调整单审核校验：成本账簿须已结束初始化，记账日期不能早于成本账簿当期期间的起始日期
 * （审核可由其他服务直接调用，不一定经过提交）
 */
public class CostAdjustBillAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, DynamicObject> currentPeriodMap = new HashMap<>(4);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            long costAccountId = bill.getLong("costaccount_id");
            // computeIfAbsent stores no mapping when the function returns null, so an account with
            // no current period is looked up again for each of its bills.
            DynamicObject currentPeriod = currentPeriodMap.computeIfAbsent(costAccountId, PeriodHelper::getCurrentPeriod);
            if (currentPeriod == null) {
                addMessage(dataEntity, ResManager.loadKDString("成本账簿未结束初始化。", "CostAdjustBillSubmitOp_0",
                        "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
                // With no period there is no begin date to compare against, so the date check is
                // skipped for this bill.
                continue;
            }
            Date bookdate = bill.getDate("bookdate");
            // A bill with no book date passes this check.
            if (bookdate != null && !DateUtils.compareDate(bookdate, currentPeriod.getDate("begindate"))) {
                String difftype = bill.getString("difftype");
                // An empty difftype is treated like ACT_COST; any other value gets the
                // standard-cost difference message.
                if (StringUtils.isEmpty(difftype) || CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(difftype)) {
                    addMessage(dataEntity, ResManager.loadKDString("成本调整单单据记账日期不能小于此成本账簿的当期期间起始日期。",
                            "CostAdjustBillSubmitOp_1", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
                } else {
                    addMessage(dataEntity, ResManager.loadKDString("标准成本差异单单据记账日期不能小于此成本账簿的当期期间起始日期。",
                            "CostAdjustBillSubmitOp_8", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }
}
