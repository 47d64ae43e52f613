/*
 * Checks each bill on its own and adds one message for each failed rule, so a bill can collect
 * several messages. Entry messages name the row by its seq value.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Required fields of the write-down reversal bill: org, cost account and period on the head; at
 * least one entry; on each entry a material or a material group and a non-zero current-period
 * reversal amount.
 */
public class FallPriceRevBillFieldValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity billInfo : dataEntities) {
            DynamicObject bill = billInfo.getDataEntity();
            // The three head fields are read as ids, with zero meaning empty; one combined message
            // covers any of them.
            if (bill.getLong("org_id") == 0L || bill.getLong("costaccount_id") == 0L || bill.getLong("periodid_id") == 0L) {
                addErrorMessage(billInfo, ResManager.loadKDString("请填写核算组织、成本账簿和期间。", "FallPriceRevBillFieldValidator_0", "fi-cal-opplugin"));
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            if (entrys.isEmpty()) {
                // No continue follows, so the head check still applies and the entry loop below
                // does nothing for an empty collection.
                addErrorMessage(billInfo, ResManager.loadKDString("单据必须至少有一条分录。", "FallPriceRevBillFieldValidator_1", "fi-cal-opplugin"));
            }
            for (DynamicObject entryInfo : entrys) {
                // An error is raised only when both ids are zero; a row may carry both a material
                // and a material group.
                if (entryInfo.getLong("material_id") == 0L && entryInfo.getLong("materialgroup_id") == 0L) {
                    String msg = ResManager.loadKDString("第%s行：物料和物料分类不能同时为空。", "FallPriceRevBillFieldValidator_2", "fi-cal-opplugin");
                    addErrorMessage(billInfo, String.format(msg, entryInfo.getInt("seq")));
                }
                // signum ignores scale, so 0.00 also counts as zero, while negative amounts pass.
                if (entryInfo.getBigDecimal("curperiodrushamount").signum() == 0) {
                    String msg = ResManager.loadKDString("第%s行：本期冲回金额不能为0。", "FallPriceRevBillFieldValidator_3", "fi-cal-opplugin");
                    addErrorMessage(billInfo, String.format(msg, entryInfo.getInt("seq")));
                }
            }
        }
    }
}
