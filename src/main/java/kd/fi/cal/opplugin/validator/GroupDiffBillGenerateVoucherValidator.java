/*
 * Checks group difference bills for a voucher operation and adds an error message per bill. Each
 * bill needs an accounting organization and a create type. Purchase and outsourcing write-off
 * bills are blocked under generatevoucher unless the organization's dischargetype parameter is C.
 * Each bill's book date must not precede the current period of its cost account, and that period
 * is read through a per-instance cache.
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
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 集团差异单生成凭证校验器
 */
public class GroupDiffBillGenerateVoucherValidator extends AbstractValidator {
    //当前期间缓存 <成本账簿ID, 期间>
    private Map<Long, DynamicObject> currentPeriodCache = new HashMap<>(16);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject org = (DynamicObject) dataEntity.getValue("calorg");
            String createtype = (String) dataEntity.getValue("createtype");
            if (null == org || null == createtype || "".equals(createtype)) {
                addMessage(dataEntity, ResManager.loadKDString("请输入核算组织和创建类型。", "CostAdjustBillGenerateVoucherValidator_0", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
                // This entity skips the remaining checks; the entities after it are still checked.
                continue;
            }
            Long orgId = (Long) org.get("id");
            // The parameter is read for each bill's organization; a null result skips the
            // write-off check.
            String dischargetype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "dischargetype");
            boolean isWriteOff = CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype)
                || CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createtype);
            //暂估冲回方式不为C时，采购核销、委外核销的差异单不允许手工生成凭证
            if (null != dischargetype && !"C".equals(dischargetype) && isWriteOff) {
                // Only the generatevoucher operation is blocked here; under other operation keys,
                // write-off bills pass this check.
                if ("generatevoucher".equals(getOperateKey())) {
                    String msg = ResManager.loadKDString("暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的差异单不允许手工生成凭证，凭证统一由应付模块处理。", "CostAdjustBillGenerateVoucherValidator_20", "fi-cal-opplugin", new Object[0]);
                    addMessage(dataEntity, msg, ErrorLevel.Error);
                }
            }
            // 期间校验
            DynamicObject currentPeriod = getCurrentPeriod(dataEntity);
            if (null == currentPeriod) {
                addMessage(dataEntity, ResManager.loadKDString("成本账簿未结束初始化。", "CostAdjustBillSubmitOp_0", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                Date bookdate = (Date) dataEntity.getValue("bookdate");
                Date periodBeginDate = currentPeriod.getDate("begindate");
                // A book date equal to the period's begin date passes; only earlier dates fail.
                if (bookdate.compareTo(periodBeginDate) < 0) {
                    addMessage(dataEntity, ResManager.loadKDString("记账日期必须大于等于当前期间。", "CostAdjustBillDeleteVoucherValidator_2", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Looks up the current period of the bill's cost account and caches it by account id across
     * the batch. A null period is cached too, but it reads back like a miss, so that account is
     * queried again for each bill.
     */
    private DynamicObject getCurrentPeriod(ExtendedDataEntity dataEntity) {
        DynamicObject costaccount = (DynamicObject) dataEntity.getValue("costaccount");
        DynamicObject period = currentPeriodCache.get(costaccount.getLong("id"));
        if (null == period) {
            period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
            currentPeriodCache.put(costaccount.getLong("id"), period);
        }
        return period;
    }
}
