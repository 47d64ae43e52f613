/*
 * Checks on save that a price scheme has an applicable object and at least one price entry.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>计算取成本/调整参考成本方案保存校验：必须录入适用对象和取价分录</p>
 */
public class CostPriceSchemeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // The two checks are independent, so a scheme lacking both gets two messages.
            if (info.getDynamicObject("entityobject") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请录入适用对象。",
                        "CostPriceSchemeSaveValidator_4", "fi-cal-opplugin", new Object[0]));
            }
            if (info.getDynamicObjectCollection("entry").isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请录入取价分录。",
                        "CostPriceSchemeSaveValidator_5", "fi-cal-opplugin", new Object[0]));
            }
        }
    }
}
