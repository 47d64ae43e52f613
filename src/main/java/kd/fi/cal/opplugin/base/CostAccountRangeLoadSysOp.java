/*
 * Cost accounts whose book type has group cost type "A" are saved again inside the operation's
 * transaction. onPreparePropertys loads the organisation, policy and entry fields, and a list
 * validator checks the organisation range. beginOperationTransaction then filters the entities,
 * and load_calSys saves them in batches of 1000. A failing save is logged and reported as a
 * business exception asking the user to maintain the owner by hand.
 */
package kd.fi.cal.opplugin.base;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.opplugin.validator.CostAccountRangeListValidator;

public class CostAccountRangeLoadSysOp extends AbstractOperationServicePlugIn {

    private Log log = LogFactory.getLog(CostAccountRangeLoadSysOp.class);

    @Override
    public void onPreparePropertys( PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("calorg.id");
        e.getFieldKeys().add("calpolicy");
        e.getFieldKeys().add("ismainaccount");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("enablestandardcost");
        e.getFieldKeys().add("dividebasis");
        e.getFieldKeys().add("calsystem");
        e.getFieldKeys().add("orgentry.org");
        e.getFieldKeys().add("orgentry.seq");
        e.getFieldKeys().add("booktype.groupcosttype");
        e.getFieldKeys().add("profitentry.profitcenter");
        e.getFieldKeys().add("profitentry.seq");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args){
        // The inherited step runs before the filtering; accounts of any other group cost type, or
        // with none, are left out and not saved here.
        super.beginOperationTransaction(args);
        // 只处理账簿集团成本类型为A的成本账簿
        List<DynamicObject> legal = new ArrayList<>();
        DynamicObject[] dataEntities = args.getDataEntities();
        if(dataEntities !=null && dataEntities.length>0){
            for(int i=0;i<dataEntities.length;i++){
                String accountType = dataEntities[i].getString("booktype.groupcosttype");
                if("A".equals(accountType)){
                    legal.add(dataEntities[i]);
                }
            }
        }
        // An empty list is passed on as well; partitioning it yields no batches, so nothing is
        // saved.
        load_calSys(legal);
    }


    @Override
    public void onAddValidators( AddValidatorsEventArgs e ) {
        super.onAddValidators(e);
        //成本账簿的组织范围校验
        e.addValidator(new CostAccountRangeListValidator());
    }


    /**
     * 成本核算+集团类型，按每批1000条保存
     */
    private void load_calSys(List<DynamicObject> legal) {
        try{
            // Example: 2500 accounts are saved as three batches of 1000, 1000 and 500; an
            // exception from any batch stops the remaining ones and becomes the message below.
            List<List<DynamicObject>> batchs = Lists.partition(legal,1000);
            for( List<DynamicObject> batch : batchs){
                SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
            }
        }catch(Exception e){
            log.info("核算成本记录列表【从核算体系拉取货主】报错：{}",e);
            throw new KDBizException(ResManager.loadKDString("“从核算体系自动获取”失败，请手动维护货主。",
                    "CostAccountPlugin_11", "fi-cal-formplugin", new Object[0]));

        }

    }


}
