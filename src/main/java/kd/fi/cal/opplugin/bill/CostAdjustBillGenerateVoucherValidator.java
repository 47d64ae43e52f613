/*
 * Checks cost adjustment bills before vouchers are generated for them, adding an error message to
 * each bill that fails. It blocks manual generation for actual-cost purchase or outsourcing
 * write-off bills when the org's estimate reversal type is bill-arrival or beginning-of-period
 * reversal. It also blocks bills booked before the cost account's current period, unless the
 * historical-period voucher parameter is on. Both the reversal type per org and the current period
 * per cost account are cached in maps for the life of the validator.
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
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class CostAdjustBillGenerateVoucherValidator extends AbstractValidator {
    /**
     * Maps a cost account id to its current period. A stored null reads back as a miss and is
     * looked up again.
     */
    private Map<Long,DynamicObject> currentPeriodCache = new HashMap<>(16);
    /**
     * Maps a calculation org id to its estimate reversal type, so several bills from one org share
     * a single parameter read.
     */
    private Map<Long, String> distChargeTypeCache = new HashMap<>(16);
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = (DynamicObject) dataEntity.getValue("calorg");
            String createtype = (String) dataEntity.getValue("createtype");
            String diffType = (String) dataEntity.getValue("difftype");
            // Without an org or create type the bill gets one error and its remaining checks are
            // skipped.
            if (null == org || null == createtype || "".equals(createtype)) {
                addMessage(dataEntity, ResManager.loadKDString("请输入核算组织和创建类型。", "CostAdjustBillGenerateVoucherValidator_0", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            String dischargetype = this.getDistChargeType((Long) org.getLong("id"));
            // The three conditions below must all hold: a write-off create type, an actual-cost
            // diff type, and a non-empty source bill number on the first entry.
            boolean isWriteOff = (CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype) || CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createtype));
            isWriteOff = isWriteOff && CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(diffType);
            // 非新建需要红蓝对冲的单据，不允许手工生成凭证
            boolean notRedWfCreated = !"".equals(dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").get(0).getString("srcbillnum"));
            isWriteOff = isWriteOff && notRedWfCreated;
            // Matches the two named reversal types, so a null or any other value lets the bill
            // through.
            if ((DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargetype) || DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargetype)) && isWriteOff) {
                String operateKey = this.getOperateKey();
                // Even when the reversal conditions hold, the error is raised only for the
                // generatevoucher operation key.
                if ("generatevoucher".equals(operateKey)) {
                    String msgFormat = ResManager.loadKDString("暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“%1$s”、“%2$s”的成本调整单不允许手工生成凭证，凭证统一由应付模块处理。", "CostAdjustBillGenerateVoucherValidator_4", "fi-cal-opplugin", new Object[0]);
                    // The two placeholders are filled with the localized names of the purchase and
                    // outsourcing write-off create types.
                    msgFormat = String.format(msgFormat, ResManager.loadKDString("采购核销", "CostAdjustBillGenerateVoucherValidator_2", "fi-cal-opplugin", new Object[0]), ResManager.loadKDString("委外核销", "CostAdjustBillGenerateVoucherValidator_3", "fi-cal-opplugin", new Object[0]));
                    this.addMessage(dataEntity, msgFormat, ErrorLevel.Error);
                }
            }
            Date bookdate = (Date) dataEntity.getValue("bookdate");
            // A null period means the cost account has not finished initialization, so the date
            // check is skipped.
            DynamicObject currentPeriod = this.getCurrentPeriod(dataEntity);
            if (null == currentPeriod) {
                this.addMessage(dataEntity, ResManager.loadKDString("成本账簿未结束初始化。", "CostAdjustBillSubmitOp_0", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                Date periodBeginDate = currentPeriod.getDate("begindate");
                Boolean allocHisGenVoucher = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.HISPERI_TOCURENTPERI_VOUCHER);
                // For example, with a period starting Mar 1, a bookdate of Feb 28 fails when the
                // parameter is off; Mar 1 or later passes.
                if (bookdate.compareTo(periodBeginDate) < 0 && !allocHisGenVoucher) {
                    addMessage(dataEntity, ResManager.loadKDString("记账日期必须大于等于当前期间。", "CostAdjustBillDeleteVoucherValidator_2", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }
    private DynamicObject getCurrentPeriod(ExtendedDataEntity dataEntity) {
        // Assumes costaccount is set, since its id is read directly.
        DynamicObject costaccount = (DynamicObject)dataEntity.getValue("costaccount");
        DynamicObject period = this.currentPeriodCache.get(costaccount.getLong("id"));
        if (null == period) {
            period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
            this.currentPeriodCache.put(costaccount.getLong("id"), period);
        }
        return period;
    }
    /**
     * Returns the cached value when present. A null parameter value is cached but re-read on the
     * next call for that org.
     */
    private String getDistChargeType(Long calorgid) {
        String dischargetype = this.distChargeTypeCache.get(calorgid);
        if (dischargetype == null) {
            dischargetype = (String)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",  "10",  calorgid, 0L, "dischargetype");
            this.distChargeTypeCache.put(calorgid, dischargetype);
        }
        return dischargetype;
    }
}
