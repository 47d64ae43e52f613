/*
 * Save plugin for the price provision bill: it adds a dimension validator only when a database
 * parameter allows it, and within the save transaction writes back the estimate period through
 * FallPriceHelper.
 */
package kd.fi.cal.opplugin.fallprice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cal.business.fallprice.FallPriceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.opplugin.validator.FallPriceBillDimValidator;

public class FallPriceProvBillSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        Boolean check_dimension = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PRICE_PROVBIL_CHECK_DIMENSION);  //暂估单是否检查维度
        // The parameter is read each time validators are added, so changing it takes effect on the
        // next save.
        if(check_dimension){
            e.addValidator(new FallPriceBillDimValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        //预估单据 写回预估期间
        FallPriceHelper.writeBackPreEndPeriod(e.getDataEntities());
    }

}
