/*
 * Submit plugin for the price provision bill. It loads every bill field, always adds the
 * empty-entry validator, and adds the dimension validator when a parameter is on. On submit it
 * stamps the last modifier and time. The write-back then depends on the fromedit operation
 * variable: if present, all bills go through writeBackPreEndPeriod, otherwise only bills whose
 * cost org has provall off go through writeBackPreEndPeriodDelEntry.
 */
package kd.fi.cal.opplugin.fallprice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.opplugin.validator.FallPriceBillDimValidator;
import kd.fi.cal.opplugin.validator.FallPriceEmptyEntryValidator;

/**
 * @Description 落地价采购暂估单提交插件
 */
public class FallPriceProvBillSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entry.seq");
        // Loading all fields makes the whole bill available to the validators and the helper
        // calls, at the cost of a heavier load.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FallPriceEmptyEntryValidator());
        Boolean check_dimension = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PRICE_PROVBIL_CHECK_DIMENSION);  //暂估单是否检查维度
        if(check_dimension){
            e.addValidator(new FallPriceBillDimValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The user is loaded once before the loop and shared by all bills in the batch.
        DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");
        for(DynamicObject dataEntity : dataEntities){
            // Other operation keys routed here leave the last-modifier and last-update fields
            // untouched.
            if("submit".equals(e.getOperationKey())){
                //最后一次修改人和最后一次修改日期 只有在提交时更新
                dataEntity.set("lastupdateuser", userDyc);
                dataEntity.set("lastupdatetime", new Date());
            }
        }

        RefObject<Boolean> fromEdit = new RefObject<>();
        // Submits that set the fromedit option take the full write-back; the rest take the
        // entry-deletion write-back.
        if(this.getOption().tryGetVariableValue("fromedit", fromEdit)){
            //由编辑界面的提交保存写回
            //预估单据 写回预估期间
            FallPriceHelper.writeBackPreEndPeriod(e.getDataEntities());
        }
        else{
            //排除 全部暂估的 预估单
            List<DynamicObject> billDycs = new ArrayList<>(16);
            for(DynamicObject billDyc : dataEntities){
                DynamicObject calOrgDyc = billDyc.getDynamicObject("org");
                // Bills without a cost org are skipped, as are orgs whose provall parameter is on;
                // e.g. of three bills with org A (provall off), org B (on) and no org, only A's
                // bill is written back.
                if(calOrgDyc != null){
                    Boolean provAll = (Boolean) ParamsHelper.getAppParam((Long) calOrgDyc.getPkValue(), "provall");
                    if(!provAll){    //未开启全部暂估
                        billDycs.add(billDyc);   //只处理该预估单
                    }
                }
            }
            //预估单据 删除单据分录时 写回预估期间
            FallPriceHelper.writeBackPreEndPeriodDelEntry(billDycs.toArray(new DynamicObject[0]));
        }
    }
}
