/*
 * Audit plugin for the price revision bill: it loads all bill fields, adds a dimension validator
 * only when dimension checking is on and current-period revision is not allowed, always adds the
 * accounting-period validator, and in the transaction passes to MaterialCategoryHandle.handle4Bill
 * only the bills that contain at least one entry without a source entry.
 */
package kd.fi.cal.opplugin.fallprice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.opplugin.validator.AcctPeriodValidator;
import kd.fi.cal.opplugin.validator.FallPriceRevBillDimValidator;

public class FallPriceRevBillAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entry.seq");
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        Boolean check_dimension = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PRICE_REVBIL_CHECK_DIMENSION);
        Boolean allow_current_period_price_rev = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ALLOW_CURRENT_PERIOD_PRICE_REV);
        // Both parameters must line up: when current-period revision is allowed, the dimension
        // validator is skipped even if checking is enabled.
        if(!allow_current_period_price_rev && check_dimension){
            e.addValidator(new FallPriceRevBillDimValidator());   //校验维度
        }
        e.getValidators().add(new AcctPeriodValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //只处理存在无来源分录（来源分录id为0）的单据
        DynamicObject[] billInfos = e.getDataEntities();
        List<DynamicObject> needHandlseStockTypeBills = new ArrayList<>(16);
        for (DynamicObject billInfo : billInfos) {
            for (DynamicObject entry : billInfo.getDynamicObjectCollection("entry")) {
                // An entry whose sourceentryid is 0 counts as sourceless; the break adds each bill
                // at most once, so a bill with entries 0, 0 and 5 appears once, and one with only
                // 5 and 7 is left out.
                if (Long.compare(0L, entry.getLong("sourceentryid")) == 0) {
                    needHandlseStockTypeBills.add(billInfo);
                    break;
                }
            }
        }
        MaterialCategoryHandle.handle4Bill(needHandlseStockTypeBills.toArray(new DynamicObject[0]));


    }

}
