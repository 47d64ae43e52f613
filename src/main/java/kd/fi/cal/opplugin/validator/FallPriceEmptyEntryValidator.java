/*
 * Refuses each write-down bill in the batch whose entry collection is empty, with one message per
 * such bill.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 跌价单分录不能为空
 */
public class FallPriceEmptyEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity billInfo : dataEntities) {
            if (billInfo.getDataEntity().getDynamicObjectCollection("entry").isEmpty()) {
                addErrorMessage(billInfo, ResManager.loadKDString("单据必须至少有一条分录。", "FallPriceEmptyEntryValidator_0", "fi-cal-opplugin"));
            }
        }
    }
}
