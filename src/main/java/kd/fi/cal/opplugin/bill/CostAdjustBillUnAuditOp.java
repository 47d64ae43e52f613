/*
 * Reverses the audit of cost adjustment bills. Validators first reject bills that cannot be
 * unaudited, and then the transaction undoes each bill's effect on inventory balances.
 * onPreparePropertys loads the header, entry and subentry fields that both phases read.
 * beginOperationTransaction resets entry statuses, groups the bills, and then takes one of three
 * paths chosen by options and a database parameter: a new-balance-only update for "ignoreop", a
 * hand-off to the in-time buffer pool, or locking with moving-average rerun, balance update and
 * FIFO rerun. Balance work goes through updateBal, which picks the old or new balance model from
 * isNewBalance, read when the plugin is created.
 */
package kd.fi.cal.opplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.balance.PurPriceDiffCalculator;
import kd.fi.cal.business.calculate.out.CalMoveInvoker;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.process.inner.CalMoveDlock;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.opplugin.validator.CostAdjustBillUnAuditValidator;

/**
 * @Description 成本调整单反审核操作插件
 */
public class CostAdjustBillUnAuditOp extends AbstractOperationServicePlugIn {
	// 是否使用新库存余额表标识
	protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
	
    /* onPreparePropertys
     * @Description 将需要的字段添加到fieldKeys
     * @param e:事件对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("srcsys");          // 来源系统
        e.getFieldKeys().add("biztype");         // 业务类型
        e.getFieldKeys().add("costaccount.id");  // 成本账簿
        e.getFieldKeys().add("costaccount.name");// 成本账簿名称
        e.getFieldKeys().add("auditdate");       // 审核日期
        e.getFieldKeys().add("bizdate");         // 业务日期
        e.getFieldKeys().add("bookdate");        // 入账日期
        e.getFieldKeys().add("createtype");      // 创建类型
        e.getFieldKeys().add("difftype");        // 差异类型
        e.getFieldKeys().add("billno");          // 单据编号
        e.getFieldKeys().add("costaccount");     // 成本账簿
        e.getFieldKeys().add("calorg");          // 核算组织
        e.getFieldKeys().add("isvoucher");       // 生成凭证
        e.getFieldKeys().add("storageorgunit");  // 库存组织
        e.getFieldKeys().add("entryentity.lot"); // 批号
        e.getFieldKeys().add("entryentity.adjustamt"); // 差异/分摊差异额
        e.getFieldKeys().add("entryentity.material");  // 物料
        e.getFieldKeys().add("entryentity.warehouse"); // 仓库
        e.getFieldKeys().add("entryentity.location");  // 仓位
        e.getFieldKeys().add("entryentity.assist");    // 辅助属性
        e.getFieldKeys().add("entryentity.project");   // 项目
        e.getFieldKeys().add("entryentity.ownertype"); // 货主类型
        e.getFieldKeys().add("entryentity.owner");     // 货主
        e.getFieldKeys().add("currency"); // 本位币
        e.getFieldKeys().add("period");   // 成本期间
        e.getFieldKeys().add("entryentity.invbizdate");          // 期初成本依据单据日期
        e.getFieldKeys().add("entryentity.invauditdate");        // 入库单审核日期
        e.getFieldKeys().add("entryentity.invbillnum");          // 期初成本依据单据编码
        e.getFieldKeys().add("entryentity.invbizentityobject");  // 期初成本依据单据对应实体
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.queuetype");
        e.getFieldKeys().add("entryentity.ecalstatus");
        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("calstatus");
        e.getFieldKeys().add("entryentity.srcbillid");
        e.getFieldKeys().add("entryentity.profitcenter");
        e.getFieldKeys().add("entryentity.cprofitcenter");
        // Both subentry keys feed DiffSubelementsHelper.removeDisableSubEntry4CostAdjOrInitBill at
        // the end of beginOperationTransaction, which needs each sub-element's enable flag.
        e.getFieldKeys().add("subentryentity.costsubelement.enable");
        e.getFieldKeys().add("subentryentity.costsubelement");
    }

    /* beginOperationTransaction
     * @Description 库存余额表扣减
     * @param e:事件对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        BalanceCalculator calculator = new BalanceCalculator();
        // Receives the primary key of every entry of every bill, whatever its difference type. The
        // old-balance-model path consumes these keys.
        List<Object> entryIds = new ArrayList<>(16);
        // actCostBillIds holds only actual-cost bill ids. Only those bills get the moving-average rerun and,
        // through costAccountMap, the FIFO rerun.
        Set<Long> actCostBillIds = new HashSet<>(16);
        DynamicObject[] costAdjustBill = e.getDataEntities();
        // Maps each cost account id to its actual-cost bill ids so that FIFO is rerun once per
        // account. For example, bills 1 and 2 in account 10 and bill 3 in account 20 give
        // {10:[1,2], 20:[3]}.
        Map<Long,Set<Long>> costAccountMap = new HashMap<>(16);
        // Holds every bill id. It drives the lock, the new-balance reversal and the ignoreop path.
        Set<Long> allBillIds = new HashSet<>(16);
        for(int i = 0;i<costAdjustBill.length;i++){
        	DynamicObject info = costAdjustBill[i];
        	allBillIds.add(info.getLong("id"));
        	DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
        	//将单据的entrystatus设置为A，避免单据修改后的entrystatus影响
        	for (DynamicObject entryDyc : entrys) {
        		// This reset happens before any early return, so the ignoreop path also sees
        		// status A.
        		entryDyc.set("entrystatus", "A");
        	}
        	String difftype = info.getString("difftype");
        	//非实际成本时,不做移动平均计算
        	if (!(CostAdjustBillDiffTypeEnum.ACT_COST.getValue()).equals(difftype)) {
	            for (DynamicObject entry : entrys) {
					entryIds.add(entry.getPkValue());
				}
        	} else {//为实际成本时,重新进行移动平均计算需要扣减该单的效果
                actCostBillIds.add(info.getLong("id"));
                for (DynamicObject entry : entrys) {
                    entryIds.add(entry.getPkValue());
                }
                // 同一成本账簿的差异单归集为一组
                long costAccountId = info.getLong("costaccount.id");
                // Get-or-create: the first bill of an account creates its set, and later bills of
                // the same account join that set.
                Set<Long> idSet = costAccountMap.get(costAccountId);
                if(idSet!=null){
                    idSet.add(info.getLong("id"));
                }else{
                    idSet = new HashSet<>();
                    idSet.add(info.getLong("id"));
                    costAccountMap.put(costAccountId,idSet);
                }

			}
        }
    	//指定ignoreop时仅更新新库存余额表
    	if(getOption().containsVariable("ignoreop")) {
    		if (isNewBalance) {
    			updateNewBal(allBillIds);
			}
    		return;
    	}
        // 是否使用加入成本中缓冲池的入口
    	if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
    		//是否要删除单据,默认删除
    		boolean isdeletebill = !getOption().containsVariable("isdeletebill") || !"false".equals(getOption().getVariableValue("isdeletebill"));
    		// Bills are queued under the subentity table with the unaudit action, and the pool
    		// decides which ones it accepts.
    		IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(costAdjustBill, "cal_costadjust_subentity", ActionEnum.UN_AUDIT.getValue(), isdeletebill);
    		handle.insertIntoPool();//加入缓冲池
    		// Bills the pool did not take are reversed immediately. Their ids and entry ids are
    		// flattened from the map, so bill 5 with entries {51,52} adds 5 to the bill set and 51
    		// and 52 to the entry set.
    		Map<Long,Set<Long>> noInPoolBillIdEntryIdMap = handle.getNoInPoolBillEntryIdMap();//获取未加入缓冲池的单据
    		Set<Long> notInPoolBillIds = new HashSet<>(16);
    		Set<Long> notInPoolEntryIds = new HashSet<>(16);
    		for(Map.Entry<Long,Set<Long>> noInPoolBillIdEntryIdEnt:noInPoolBillIdEntryIdMap.entrySet()) {
    			notInPoolBillIds.add(noInPoolBillIdEntryIdEnt.getKey());
    			notInPoolEntryIds.addAll(noInPoolBillIdEntryIdEnt.getValue());
    		}
    		// This path calls neither handleMoveAdd nor handleFifo directly; only the balance of
    		// the bills left outside the pool is reversed here.
    		updateBal(calculator,notInPoolBillIds,notInPoolEntryIds.toArray());
    	}else {
    		//未指定move_notlock时自行加锁
    		if(!getOption().containsVariable("move_notlock")) {
    			// Locks all bills, actual-cost or not. The locks are released only when the
    			// transaction ends, so they cover the rerun and balance steps below.
    			CalMoveDlock allCalMoveDlock = new CalMoveDlock();
    			Map<String,DLock> allKeyLockMap = allCalMoveDlock.addLockBatchByCostAdjust(allBillIds);
    			allCalMoveDlock.releaseLockAfterTxEnd(new ArrayList<>(allKeyLockMap.values()));
        	}
            // Order kept here: moving-average rerun for the actual-cost bills, then the balance
            // reversal for all bills, then FIFO per cost account.
            if (!actCostBillIds.isEmpty()) {
                handleMoveAdd(actCostBillIds);
            }
            //更新库存余额表
            updateBal(calculator,allBillIds,entryIds.toArray());
            for(Map.Entry<Long, Set<Long>> entry : costAccountMap.entrySet()){
                long costAccountId = entry.getKey();
                handleFifo(entry,costAccountId);
            }
    	}
        // Runs on both the pool path and the lock path, but never on ignoreop, which returned
        // earlier.
        DiffSubelementsHelper.removeDisableSubEntry4CostAdjOrInitBill(costAdjustBill);
    }

    /**
     * Passes the account's bill ids, the bill entity name, "0" and the account id to the FIFO
     * rerun. The costAccountId argument equals entry.getKey() at the only call site.
     */
    private void handleFifo(Map.Entry<Long,Set<Long>> entry,long costAccountId){
        // 先进先出的
        new CalMoveInvoker().doCalAdjBillFifo(entry.getValue().toArray(new Long[0]),"cal_costadjustbill","0",costAccountId);
    }

    /**
     * 库存余额表反操作的更新,旧余额表在参数含not_update_bal时跳过
     */
    private void updateBal(BalanceCalculator calculator,Set<Long> allBillIds,Object[] entryIds) {
    	// "not_update_bal" affects only the old model. The new model ignores that option and works
    	// from bill ids rather than entry ids.
    	if(!isNewBalance) {
    		if (getOption().containsVariable("not_update_bal")){
    			return;
			}
    		// The old model reverses both the stock balance and the purchase price difference from
    		// the same entry ids.
    		calculator.updateBalance4CostAdjustDel(entryIds);
    		PurPriceDiffCalculator purPriceDiffCalculator = new PurPriceDiffCalculator();
    		purPriceDiffCalculator.updatePurPriceDiff4CostAdjustDel(entryIds);
    	}else {
    		updateNewBal(allBillIds);
    	}
    	
    }
    
    // 新库存余额表更新
    private void updateNewBal(Set<Long> allBillIds) {
    	// 更新余额
		BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
		// The reversal is keyed on bill ids against the subentity, tagged with the cost-adjust
		// unaudit source.
		balanceOpInvoker.setEntity("cal_costadjust_subentity");
		balanceOpInvoker.invokeBalReverseOp(allBillIds, BalanceSourceEnum.COSTADJUST_UNAUDIT);
    }

    /* onAddValidators
     * @Description 操作校验
     * @param e:事件对象
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Two validators run: CostAdjustBillUnAuditValidator and the anonymous one below, which
        // does per-bill checks first and then batch queries.
        e.addValidator(new CostAdjustBillUnAuditValidator());
        e.addValidator(new AbstractValidator(){
            @Override
            public void validate() {
                ExtendedDataEntity[] billInfos = getDataEntities();
                Set<Long> billIdSets = new HashSet<>(16);
                Map<Long,ExtendedDataEntity> billDataMap = new HashMap<>(16);
                Map<Long,String> costAccountNameMap = new HashMap<>(16);
                // Tracks the earliest book date across the bills. It becomes the lower bound of
                // the sharding hint for the downstream query; if no bill has a book date it stays
                // null.
                Date minBookDate = null;
                for(ExtendedDataEntity billInfo:billInfos){
                    DynamicObject bill = billInfo.getDataEntity();
                    Long costAccountId = bill.getLong("costaccount.id");
                    String costAccountName = bill.getString("costaccount.name");
                    costAccountNameMap.put(costAccountId,costAccountName);
                    billIdSets.add(bill.getLong("id"));
                    billDataMap.put(bill.getLong("id"),billInfo);
                    
                    // The id, name, map and date bookkeeping sits above the option skips, so bills
                    // validated under "diffAlloc" or "unwriteoff" still take part in the voucher
                    // and initialization checks.
                    Date bookDate = bill.getDate("bookdate");
                    if(bookDate != null && (minBookDate==null || bookDate.before(minBookDate))) {
                    	minBookDate = bookDate;
                    }

					//差异分摊不校验
					if (getOption().containsVariable("diffAlloc")) {
						continue;
					}

					//指定unwriteoff时不校验
					if (getOption().containsVariable("unwriteoff")) {
						continue;
					}

					/*非实际成本的差异单,非手工新增的不允许反审核*/
					String diffType=bill.getString("difftype");
					// A non-actual-cost bill is rejected when its first entry has a non-empty
					// invbillnum. Later entries are not inspected, and a bill with no entries
					// passes.
					if (!(CostAdjustBillDiffTypeEnum.ACT_COST.getValue()).equals(diffType)) {
						DynamicObjectCollection entry=bill.getDynamicObjectCollection("entryentity");
						if(entry!=null && entry.size()>0) {
							String invbillnum = entry.get(0).getString("invbillnum");
							if(StringUtils.isNotEmpty(invbillnum)){
								addErrorMessage(billInfo, ResManager.loadKDString("非手工新增的标准成本差异单不允许反审核。", "CostAdjustBillUnAuditOp_2", "fi-cal-opplugin", new Object[0]));
							}
						}
					}else {
						//校验创建类型是否允许反审核
						String createType=bill.getString("createtype");
						// Allows four create types. The map is rebuilt for each bill, and its
						// descriptions, joined with "、", fill the error message.
						Map<String, String> allowCrateTypeDescMap = new HashMap<>(16);
						allowCrateTypeDescMap.put(CostAdjustBilCreateTypeEnum.HAND.getValue(),CostAdjustBilCreateTypeEnum.HAND.getDesc());
						allowCrateTypeDescMap.put(CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue(),CostAdjustBilCreateTypeEnum.END_BAL_BILL.getDesc());
						allowCrateTypeDescMap.put(CostAdjustBilCreateTypeEnum.HAND_IMPORT.getValue(),CostAdjustBilCreateTypeEnum.HAND_IMPORT.getDesc());
						allowCrateTypeDescMap.put(CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue(),CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getDesc());
						if (!allowCrateTypeDescMap.containsKey(createType)) {
							String msgStr = ResManager.loadKDString("只有创建类型为“%1$s”的成本调整单，才允许反审核。", "CostAdjustBillUnAuditOp_5", "fi-cal-opplugin", new Object[0]);
							msgStr = String.format(msgStr, String.join("、",allowCrateTypeDescMap.values()));
							addErrorMessage(billInfo, msgStr);
						}else {//由成本调整申请单生成的不允许反审核
							DynamicObjectCollection entry=bill.getDynamicObjectCollection("entryentity");
							if(entry!=null && entry.size()>0) {
								// Only the first entry's source entity is checked against the cost
								// update apply bill.
								String invbizentityobject = entry.get(0).getString("invbizentityobject");
								if("cal_costupdateapplybill".equals(invbizentityobject)) {
									addErrorMessage(billInfo, ResManager.loadKDString("成本调整申请单生成的成本调整单不允许反审核。", "CostAdjustBillUnAuditOp_4", "fi-cal-opplugin", new Object[0]));
								}
							}
						}
					}
                }
                // 校验单据是否已经生成凭证
                if(billIdSets!=null&&billIdSets.size()>0){
                    // 需忽略凭证校验的单据id
                    Map ignoreVoucherMap = new HashMap<>(16);
                    if(getOption().containsVariable("ignorevouchermap")){
                        String ignoreVoucherMapStr = getOption().getVariableValue("ignorevouchermap");
                        if(ignoreVoucherMapStr!=null) {
                        	ignoreVoucherMap = SerializationUtils.fromJsonString(ignoreVoucherMapStr, Map.class);
                        }
                    }
                    QFilter filter = new QFilter("sourcebillid","in",billIdSets);
                    // Any tracker row whose sourcebillid is one of these bills marks that bill as
                    // already vouchered.
                    DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker","sourcebillid",new QFilter[]{filter});
                    if(daptrackers!=null&& daptrackers.size()>0){
                        for(DynamicObject info:daptrackers){
                            Long id = info.getLong("sourcebillid");
                            if(ignoreVoucherMap.containsKey(id.toString())){
                                continue;
                            }
                            ExtendedDataEntity billData = billDataMap.get(id);
                            if(billData!=null) {
                            	addErrorMessage(billData, ResManager.loadKDString("成本调整单已生成凭证，不允许反审核，请先删除成本调整单的凭证。", "CostAdjustBillUnAuditOp_1", "fi-cal-opplugin", new Object[0]));
                            }
                        }
                    }
                    // 校验下游差异单是否已生成凭证
                    QFilter costAdjustF = new QFilter("isvoucher", "=", '1');
                    costAdjustF.and("entryentity.srcbillid", "in", billIdSets);
                    // The hint limits the scan to the bills' cost accounts and to book dates on or
                    // after minBookDate. try-with-resources closes both the hint context and the
                    // DataSet.
                    try(ShardingHintContext ctx = ShardingHintContext.createAndSet(
                    		"t_cal_costadjustbill",
                    		new ShardingHintContext.ShardingHintCondition[]{
                    		new ShardingHintContext.ShardingHintCondition("fcostaccount", FilterType.in_range, costAccountNameMap.keySet()),
                    	    new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, minBookDate)});
                        DataSet oldDiffBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                "cal_costadjust_subentity", "id,entryentity.srcbillid", costAdjustF.toArray(), null)){
                        for (Row row : oldDiffBillDataSet){
                            Long srcbillid = row.getLong("entryentity.srcbillid");
                            // Rows are matched to the bills through srcbillid. A row pointing to a
                            // bill outside this batch is ignored.
                            ExtendedDataEntity billData = billDataMap.get(srcbillid);
                            if(billData!=null) {
                            	addErrorMessage(billData, ResManager.loadKDString("存在下游的差异单已生成凭证，不允许反审核，请先删除下游的差异单的凭证。", "CostAdjustBillUnAuditOp_6", "fi-cal-opplugin", new Object[0]));
                            }
                        }
                    }
                }
                // 校验成本账簿是否初始化
                QFilter costAccountFilter = new QFilter("entry.costaccount", "in", costAccountNameMap.keySet());
                costAccountFilter.and("entry.isenabled", "=", true);
                DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_sysctrlentity","entry.costaccount",costAccountFilter.toArray());
                for (DynamicObject costAccount : costAccounts) {
                    costAccountNameMap.remove(costAccount.getLong("entry.costaccount"));
                }
                if (!costAccountNameMap.isEmpty()){
                    String errorMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”未结束初始化，不允许反审核。", "CostAdjustBillUnAuditOp_3", "fi-cal-opplugin", new Object[0]), String.join("】,【", costAccountNameMap.values()));
                    // Unlike the per-bill errors above, this throws and fails the whole batch. The
                    // uninitialized names are joined with "】,【".
                    throw new KDBizException(errorMsg);
                }
            }
        });
    }

    /* endOperationTransaction
     * @Description 反审核后操作
     * @param e:事件对象
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }

    /* afterExecuteOperationTransaction
     * @Description 反审核后操作
     * @param e:事件对象
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }

    /* beforeExecuteOperationTransaction
     * @Description 校验通过，反审核操作前
     * @param e:事件对象
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    }

    
    /**
     * 成本调整单的移动平均数据重刷
     */
    private void handleMoveAdd(Set<Long> billIds){
        // Reruns the moving-average calculation for the actual-cost bill ids, with the bill entity
        // name and "0" as fixed arguments.
        new CalMoveInvoker().doCalAdjBill(billIds.toArray(new Long[0]),"cal_costadjustbill","0");
    }

}
