/*
 * Refuses unaudit of cost adjustment bills whose book date is before the begin date of their cost
 * account's current period, and names the bill number in the message. Current periods come from
 * PeriodHelper and are cached per cost account for the batch.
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
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 成本调整单反审核校验（公共校验，成本调整单与标准成本差异单共用）：记账日期早于成本账簿当期期间起始日期的单据
 * 属于已结账期间，不允许反审核。未结束初始化的成本账簿由各反审核插件自己的校验处理。
 */
public class CostAdjustBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, DynamicObject> currentPeriodMap = new HashMap<>(4);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A null period is not stored by computeIfAbsent, so it is fetched again for later
            // bills of the same account.
            DynamicObject currentPeriod = currentPeriodMap.computeIfAbsent(bill.getLong("costaccount_id"), PeriodHelper::getCurrentPeriod);
            Date bookdate = bill.getDate("bookdate");
            // Bills with no current period or no book date pass here without any message.
            if (currentPeriod != null && bookdate != null && !DateUtils.compareDate(bookdate, currentPeriod.getDate("begindate"))) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("单据“%1$s”的记账日期属于已结账期间，不允许反审核。",
                        "CostAdjustBillUnAuditValidator_0", "fi-cal-opplugin", new Object[0]), bill.getString("billno")), ErrorLevel.Error);
            }
        }
    }
}
