/*
 * Save plugin for the price revision bill: it loads org, cost account, the initial-bill flag and
 * the current-period rush amount, adds the dimension validator under the same two-parameter rule
 * used at audit and submit, and before saving strips every entry whose current-period rush amount
 * equals zero.
 */
package kd.fi.cal.opplugin.fallprice;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.opplugin.validator.FallPriceRevBillDimValidator;

/**
 * @Description 落地价采购冲涨价保存插件
 */
public class FallPriceRevBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("isinitbill");
        // The rush amount is listed so it is loaded for the zero check in
        // beginOperationTransaction.
        e.getFieldKeys().add("curperiodrushamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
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
        // A null or empty batch has nothing to filter.
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entryInfos = dataEntity.getDynamicObjectCollection("entry"); //分录信息
            BigDecimal rushAmount = BigDecimal.ZERO;
            //将冲涨价金额为0的分录删除
            Iterator<DynamicObject> entryIter = entryInfos.iterator();
            while(entryIter.hasNext()){
                DynamicObject entryInfo = entryIter.next();
                rushAmount = entryInfo.getBigDecimal("curperiodrushamount");
                // compareTo ignores scale, so 0, 0.00 and 0E-10 are all removed while -0.01 and
                // 5.00 are kept; a bill can end up with no entries left.
                if(rushAmount.compareTo(BigDecimal.ZERO) == 0){
                    entryIter.remove();
                }
            }
        }
    }
}
