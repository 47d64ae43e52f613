/*
 * Unsubmits cost adjustment bills: loads the entry status and profit-center fields, then sets
 * every entry's entrystatus to "A" inside the transaction, the same reset the unaudit plugin
 * performs.
 */
package kd.fi.cal.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/*
 * 成本调整单 反提交
*/
public class CostAdjustBillUnSubmitOp extends AbstractOperationServicePlugIn {


	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The super call keeps whatever keys the base plugin adds; the three keys below are
        // appended to them.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("entryentity.profitcenter");
        e.getFieldKeys().add("entryentity.cprofitcenter");
    }

    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] costAdjustBill = e.getDataEntities();
        for (DynamicObject info : costAdjustBill) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            
            //将单据的entrystatus设置为A，避免单据修改后的entrystatus影响
            for (DynamicObject entryDyc : entrys) {
        		entryDyc.set("entrystatus", "A");
        	}
            
        }
        
    }

}
