/*
 * Re-triggers group-account cost generation for the selected log records. Before the transaction,
 * the records are grouped by group cost account id, with one context per id. Each context gathers
 * the main account ids, bill entities and bill numbers of its records, and widens a start and end
 * range to cover all their book dates. Each context then goes to a new dispatcher, so there is one
 * dispatch per distinct group account, not one per record. A re-execute validator is registered to
 * check the records first.
 */
package kd.fi.cal.opplugin.setting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cal.business.groupacct.GroupAcctGenContext;
import kd.fi.cal.business.groupacct.GroupAcctGenDispatcher;
import kd.fi.cal.opplugin.validator.GroupAcctReExecuteValidator;

/**
 * 重新触发关联方成本生成服务插件.
 */
public class CalServiceReExecuteGroupAcctOP extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new GroupAcctReExecuteValidator());
	}
	
	 
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The _id reads in beginOperationTransaction need these reference keys to be loaded.
		e.getFieldKeys().add("bizbillid");
		e.getFieldKeys().add("groupcostacctount");
		e.getFieldKeys().add("legalcostaccount");
		e.getFieldKeys().add("bookdate");
		e.getFieldKeys().add("billobject");
		e.getFieldKeys().add("billno");
	}

	

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] logs = e.getDataEntities();
        if (logs == null || logs.length < 1) {
            return;
        }
        // Keyed by group cost account id; computeIfAbsent returns the same context when an id
        // repeats.
        Map<Long,GroupAcctGenContext> groupAcctIdCtxMap=new HashMap<>(16);
        for (DynamicObject log : logs) {
            // 读取期间、单据类型，封装参数
            long groupAcctId=log.getLong("groupcostacctount_id");
            long mainAcctId=log.getLong("legalcostaccount_id");
            Date bookDate=log.getDate("bookdate");
            String entity=log.getString("billobject");
            String billNo=log.getString("billno");
            //按会计政策构建上下文对象
            GroupAcctGenContext ctx = groupAcctIdCtxMap.computeIfAbsent(groupAcctId, k->new GroupAcctGenContext()); 
            ctx.setGroupAcctId(groupAcctId);
            ctx.getMainAcctIds().add(mainAcctId);
            ctx.getBillEntities().add(entity);
            // bookDate must be non-null because before() is called on it; book days 3, 1, 9 give a
            // start of 1 and an end of 9.
            if(ctx.getStarDate()==null||bookDate.before(ctx.getStarDate())) {
            	ctx.setStarDate(bookDate);
            }
            if(ctx.getEndDate()==null||bookDate.after(ctx.getEndDate())) {
            	ctx.setEndDate(bookDate);
            }
            ctx.getBillNos().add(billNo);
          
        }
        
        //分配处理
        for(GroupAcctGenContext ctx:groupAcctIdCtxMap.values()) {
        	new GroupAcctGenDispatcher().dispatch(ctx);
        }
        
	}
}
