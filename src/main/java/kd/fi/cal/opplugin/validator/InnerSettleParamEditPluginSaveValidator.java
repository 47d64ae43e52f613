/*
 * Checks each inner-settlement parameter record so that at least one of the supplier-side and
 * demand-side profit centers is filled, and that a filled side has business parameter rows.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class InnerSettleParamEditPluginSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject pc_s = bill.getDynamicObject("profitcenter");
            DynamicObject pc_d = bill.getDynamicObject("cpprofitcenter");
            // datainfo_s holds the parameters for profitcenter, and datainfo_d holds them for
            // cpprofitcenter.
            DynamicObjectCollection paramSet_s = bill.getDynamicObjectCollection("datainfo_s");
            DynamicObjectCollection paramSet_d = bill.getDynamicObjectCollection("datainfo_d");
            // The branches form one chain, so a record gets at most one message. When both profit
            // centers are set, one non-empty parameter collection on either side is enough to
            // pass.
            if(pc_s == null && pc_d == null) {
                this.addErrorMessage(entity, ResManager.loadKDString( "“供应方利润中心”和“需求方利润中心”不能同时为空，请录入其中一个。","plsInputOne", "fi-cal-opplugin" ));
            }else if (pc_s != null && pc_d == null && paramSet_s.isEmpty()) {
                this.addErrorMessage(entity, ResManager.loadKDString( "请输入供应方利润中心的业务参数信息。","plsInputProfitCenter", "fi-cal-opplugin" ));
            } else if(pc_s == null && pc_d != null && paramSet_d.isEmpty()) {
                this.addErrorMessage(entity, ResManager.loadKDString( "请输入需求方利润中心的业务参数信息。","plsInputCpProfitCenter", "fi-cal-opplugin" ));
            } else if (pc_s != null && pc_d != null && paramSet_s.isEmpty() && paramSet_d.isEmpty()) {
                    this.addErrorMessage(entity, ResManager.loadKDString( "请输入业务参数信息。","plsInputInfo", "fi-cal-opplugin" ));
            }
        }
    }

}
