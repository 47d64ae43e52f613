/*
 * Checks cost adjustment bills before their vouchers are deleted, adding an error message to each
 * bill that fails rather than stopping at the first one. It rejects deleting write-off bills when
 * the org's estimate reversal parameter hands vouchers to another module. It also rejects bills
 * booked before the cost account's current period, unless the historical-period voucher parameter
 * is on. Current periods are looked up once per cost account through a map kept for the life of
 * the validator.
 */
package kd.fi.cal.opplugin.bill;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 *    删除凭证校验器
 *
 */
public class CostAdjustBillDeleteVoucherValidator extends AbstractValidator {
    /**
     * Maps a cost account id to its current period. A null period is stored but reads back as a
     * miss, so that account is looked up again.
     */
    private Map<Long,DynamicObject> currentPeriodCache = new HashMap<>(16);
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = (DynamicObject) dataEntity.getValue("calorg");
            String createtype = (String) dataEntity.getValue("createtype");
            String diffType = (String) dataEntity.getValue("difftype");
            // Without an org or create type the remaining checks cannot run, so the bill gets one
            // error and is skipped.
            if (null == org || null == createtype || "".equals(createtype)){
                addMessage(dataEntity, ResManager.loadKDString("请输入核算组织、创建类型。","CostAdjustBillDeleteVoucherValidator_0","fi-cal-opplugin",new Object[0]), ErrorLevel.Error);
                continue;
            }
            Long orgId = (Long) org.get("id");
            // Read per bill, with no caching, for the bill's calculation org.
            String dischargetype = (String)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",  "10",  orgId, 0L, "dischargetype");
            // 当暂估冲回：月初一次冲回或单到冲回时,创建类型=采购核销/委外核销的 成本调整单  采用凭证统一处理的方式；
            // 因此调整单不走删除凭证，统一到  采购核销/委外核销的业务单据上，因此不能如此处理。
            boolean isWriteOff = CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype)
                    || CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createtype);
            // 非新建需要红蓝对冲的单据，如果需要生单不运行删除凭证，反之可以进行删除凭证操作
            boolean notRedWfCreated = !"".equals(dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").get(0).getString("srcbillnum"));
            isWriteOff = isWriteOff && notRedWfCreated;
            // Only actual-cost adjustments are treated as write-offs for this rule.
            isWriteOff = isWriteOff && CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(diffType);
            String operateKey = getOperateKey();
            // The rule applies only when the parameter is set and is not "C", and only to the
            // deletevoucher operation.
            if (null != dischargetype && !"C".equals(dischargetype) && isWriteOff && "deletevoucher".equals(operateKey)){
                addMessage(dataEntity, ResManager.loadKDString("暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的成本调整单不允许手工删除凭证，凭证统一由应付模块处理。",
                        "CostAdjustBillDeleteVoucherValidator_1","fi-cal-opplugin",new Object[0]), ErrorLevel.Error);
            }

            Date bookdate = (Date) dataEntity.getValue("bookdate");
            // A null period means the cost account has not finished initialization, so the date
            // check is skipped.
            DynamicObject currentPeriod = getCurrentPeriod(dataEntity);
            if (null == currentPeriod) {
                addMessage(dataEntity, ResManager.loadKDString("成本账簿未结束初始化。", "CostAdjustBillSubmitOp_0", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                Date periodBeginDate = currentPeriod.getDate("begindate");
                Boolean allocHisGenVoucher = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.HISPERI_TOCURENTPERI_VOUCHER);
                // 未启用历史期间凭证参数时，记账日期须不早于当前期间
                if (bookdate.compareTo(periodBeginDate) < 0 && !allocHisGenVoucher) {
                    addMessage(dataEntity, ResManager.loadKDString("不能删除核算已结账期间的凭证。","CostAdjustBillDeleteVoucherValidator_3","fi-cal-opplugin",new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }

    private DynamicObject getCurrentPeriod(ExtendedDataEntity dataEntity) {
        DynamicObject costaccount = (DynamicObject)dataEntity.getValue("costaccount");
        // Assumes costaccount is set on the bill, since its id is read without a null check.
        DynamicObject period = this.currentPeriodCache.get(costaccount.getLong("id"));
        if (null == period) {
            period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
            this.currentPeriodCache.put(costaccount.getLong("id"), period);
        }
        return period;
    }
}
