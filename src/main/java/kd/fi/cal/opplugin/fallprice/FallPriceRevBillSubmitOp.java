/*
 * Submit plugin for the price revision bill: it loads every bill field, always adds the field
 * validator, adds the dimension validator when dimension checking is on and current-period
 * revision is off, then stamps the current user and time as last modifier on each bill when the
 * operation key is submit.
 */
package kd.fi.cal.opplugin.fallprice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.opplugin.validator.FallPriceRevBillDimValidator;
import kd.fi.cal.opplugin.validator.FallPriceRevBillFieldValidator;

/**
 * @Description 落地价采购冲涨价提交插件
 */
public class FallPriceRevBillSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entry.seq");
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The field validator runs on every submit, unlike the dimension validator, which depends
        // on two database parameters read at validator setup.
        e.addValidator(new FallPriceRevBillFieldValidator());
        Boolean check_dimension = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PRICE_REVBIL_CHECK_DIMENSION);
        Boolean allow_current_period_price_rev = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ALLOW_CURRENT_PERIOD_PRICE_REV);
        if(!allow_current_period_price_rev && check_dimension){
            e.addValidator(new FallPriceRevBillDimValidator());   //校验维度
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The current user is loaded once and the same object is set on every bill in the batch.
        DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");
        for(DynamicObject dataEntity : dataEntities){
            if("submit".equals(e.getOperationKey())){
                //最后一次修改人和最后一次修改日期 只有在提交时更新
                dataEntity.set("lastupdateuser", userDyc);
                // A new Date is created per bill, so times within one batch can differ by
                // milliseconds.
                dataEntity.set("lastupdatetime", new Date());
            }
        }
    }
}
