/*
 * Handles saving cost account records ("cal_bd_costaccount"). Before the transaction it compares
 * each already-stored account with its stored copy. When the divide basis changed, it unaudits
 * that account's enabled, audited calculation ranges and caches their ids. When the book type
 * changed, it raises a refresh flag. It then fills an empty account cost type from the book type.
 * Validators are chosen per save, and BaseDataModifyValidator is added only when the organisation,
 * system or policy changed. After the transaction it may refresh group records on a
 * MaccThreadHelper task, and it runs a parameter upgrade when the balance tables are empty or the
 * new-user parameter is set. That upgrade fills org entries from the accounting system and saves
 * one account per book type and organisation.
 */
package kd.fi.cal.opplugin.base;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.balance.recal.CalBalRecalHandle;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;
import kd.fi.cal.business.helper.DomainBalHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.opplugin.validator.BaseDataModifyValidator;
import kd.fi.cal.opplugin.validator.CostAccountIsMainValidator;
import kd.fi.cal.opplugin.validator.CostAccountMustInputValidator;
import kd.fi.cal.opplugin.validator.CostAccountRangeValidator;
import kd.fi.cal.opplugin.validator.CostAccountTypeValidator;

/**
 * 成本账簿保存操作插件
 */

public class CostAccountSaveOP extends AbstractOperationServicePlugIn {
	/**
	 * Used only by updateAndValidate to log the exception before replacing it with a business
	 * error.
	 */
	private Log log = LogFactory.getLog(CostAccountSaveOP.class);
	/**
	 * Option variable that beginOperationTransaction sets when a stored account's book type
	 * changes; afterExecuteOperationTransaction only tests that it is present, so the "true" value
	 * itself is never read.
	 */
	private static final String ISREFRESHGROUPRECORD = "isrefreshgrouprecord";
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}
	
	@Override
	public void onPreparePropertys( final PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("booktype");
		e.getFieldKeys().add("booktype.groupcosttype");
		e.getFieldKeys().add("calorg.id");
		e.getFieldKeys().add("calorg.orgpattern");
		e.getFieldKeys().add("calorg.orgpattern.patterntype");
		e.getFieldKeys().add("ismainaccount");
		e.getFieldKeys().add("dividebasis");
		e.getFieldKeys().add("calsystem");
		e.getFieldKeys().add("calpolicy");
		e.getFieldKeys().add("booktype.isingroup");
		e.getFieldKeys().add("calpolicy.calbycostelement");
	}
	
	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Created once for the whole save and never cleared, so each cached string also carries
		// earlier accounts' ids; e.g. account one with ranges 11 and 12, then account two with
		// range 21, caches "11,12,21" for the second.
		StringBuilder sBuffer = new StringBuilder(32);
		for (DynamicObject dataEntity : e.getDataEntities()) {
			Object id = dataEntity.getPkValue();
			// New records are not in the table, so they skip both change checks and only get the
			// cost type fill below.
			if(QueryServiceHelper.exists("cal_bd_costaccount", id)) {
				DynamicObject oldInfo = BusinessDataServiceHelper.loadSingle(id, "cal_bd_costaccount", "id,dividebasis,booktype");
				//划分依据变更时反审核对应的核算范围，并按随机码缓存其id
				if(oldInfo != null && (oldInfo.getDynamicObject("dividebasis") == null || oldInfo.getDynamicObject("dividebasis").getLong("id") != dataEntity.getDynamicObject("dividebasis").getLong("id"))) {
					// Selects only this account's ranges that are enabled ("1") and in status "C";
					// ranges in any other state are left as they are.
					QFilter q = new QFilter("costaccount", "=", id);
					q.and("enable", "=", "1");
					q.and("status", "=", "C");
					DynamicObjectCollection calRanges = QueryServiceHelper.query("cal_bd_calrange", "id", q.toArray());
					if(!calRanges.isEmpty()) {
						Set<Long> calRangeIdSet = new HashSet<>();
						for(DynamicObject calRange: calRanges) {
							calRangeIdSet.add(calRange.getLong("id"));
							sBuffer.append(calRange.getLong("id")).append(',');
						}
						String calRangeIds=sBuffer.toString();
						// Drops the trailing comma, e.g. "11,12," becomes "11,12"; the list is
						// non-empty here, so the buffer always ends with a comma.
						calRangeIds=calRangeIds.substring(0, calRangeIds.length()-1);
						// Unaudits all ranges of this account in one call; every error or
						// validation message is then joined into a single exception.
						OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_bd_calrange", calRangeIdSet.toArray(), OperateOption.create());
						List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
						if(!errors.isEmpty()) {
							StringBuilder strContain = new StringBuilder();
							for(IOperateInfo error: errors) {
								OperateInfo operror = (OperateInfo) error;
								strContain.append(operror.getMessage());
							}
							strContain.append(ResManager.loadKDString("（成本账簿修改划分依据，触发对应核算范围反审核失败）", "CostAccountSaveOP_0", "fi-cal-opplugin", new Object[0]));
							// Throwing here stops the save in its begin-transaction stage, so
							// nothing is cached and no cost type is filled for this or later
							// accounts.
							throw new KDBizException(strContain.toString());
						}
						// The cache key is the caller-supplied "randomid" option, so the comma-joined
						// ids (of every account of the save so far) are only reachable by whoever passed
						// that value.
						String randomid = this.getOption().getVariableValue("randomid");
						AppCache.get("cal").put(randomid, calRangeIds);
					}
				}
				if (oldInfo != null
						&& oldInfo.getDynamicObject("booktype").getLong("id") != dataEntity
						.getDynamicObject("booktype")
						.getLong("id")) {
					// Checked whether or not dividebasis changed, so a save that changes both also
					// refreshes the group records.
					this.getOption().setVariableValue(ISREFRESHGROUPRECORD, "true");
				}
			}
		}
		DynamicObject[] datas = e.getDataEntities();
		if (null == datas) {
			return;
		}
		for (DynamicObject data : datas) {
			// Only an empty accountcosttype is filled, and only when a book type is set; a value
			// the user already entered is never overwritten.
			String accountcosttype = data.getString("accountcosttype");
			DynamicObject booktype = data.getDynamicObject("booktype");
			if(StringUtils.isEmpty(accountcosttype) && booktype != null){
				String groupType = booktype.getString("groupcosttype");
				// Type "B" becomes "D" when the accounting organisation is a leaf in the chosen
				// system; e.g. a leaf org gives "D", a parent org keeps "B", and a book type of
				// "A" is copied as "A".
				if("B".equals(groupType)) {
					DynamicObject calOrgObj = data.getDynamicObject("calorg");
					DynamicObject calSystemObj = data.getDynamicObject("calsystem");
					// Without an org or system the leaf test cannot run, so the loop moves on and
					// accountcosttype stays empty.
					if(calOrgObj == null || calSystemObj == null) {
						continue;
					}
					Boolean isLeaf = OrgHelper.isOrgLeafNode(calOrgObj.getLong("id"),calSystemObj.getLong("id"));
					if(isLeaf){//末级核算组织
						groupType = "D";
					}
				}
				data.set("accountcosttype",groupType);
			}
		}
	}
	/**
	 * Runs on a MaccThreadHelper task after the transaction, holding the operation args so the
	 * account ids can be read later.
	 */
	class MyRunnable implements Runnable {
		/**
		 * Operation args of the finished save; run reads the saved entities' ids from them.
		 */
		private final AfterOperationArgs e;

		MyRunnable(AfterOperationArgs e) {
			this.e = e;
		}

		/**
		 * Chooses between re-sorting only the saved accounts and rebuilding every group record,
		 * depending on whether AcctGroupModelHelper reports the new group model.
		 */
		@Override
        public void run() {
        	// 新分组模式下按账簿排序，否则重建全部分组记录
        	if(AcctGroupModelHelper.isNewGroupModel()) {
            	AutoSortServic sortService = new AutoSortServic();
        	    // Every saved entity's account is re-sorted.
        	    Set<Long> acctIds = Arrays.stream(e.getDataEntities()).map(d -> d.getLong("id")).collect(Collectors.toSet());
        	    // The trace span is closed by try-with-resources even if sorting throws.
        	    try (TraceSpan span = Tracer.create("sortByAcctIds", "sortByAcctIds")) {
        	        sortService.sortByAsyncByAccountId(acctIds);
        	    }
        	}else {
        		// The older model does not narrow by account: all group records are rebuilt,
        		// however many accounts were saved.
        		CostAccountGroupRecordHelper helper = new CostAccountGroupRecordHelper();
				helper.rebuildAllGroupRecord();
			}
        }
    }
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		//账簿类型变更后刷新分组记录
		if(this.getOption().containsVariable(ISREFRESHGROUPRECORD)) {
			// MyRunnable is handed to MaccThreadHelper with the refresh task type and the current
			// RequestContext.
			MaccThreadHelper.execute(
		            new CostAccountSaveOP.MyRunnable(e), MaccTaskType.CAL_REFRESHGROUPRECORD, RequestContext.get());
			
		}
		// isHashNoDataBalance is evaluated first, so both balance tables are queried even when the
		// new-user parameter is already true.
		Boolean newuser = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_NEWUSER);
		if(isHashNoDataBalance() || newuser) {
			CalBalRecalHandle.periodChangeEngine(Boolean.TRUE);
			// What follows is a fixed set of parameter and rule changes. Four balance rules are
			// enabled and eight are disabled by their ids, and then data compression is switched
			// on and domain balance is disabled.
			CalDbParamServiceHelper.updateParam(CalDbParamConstant.BIZGROUP_MODEL, "true", null);

			List<String> enablePks = new ArrayList<>(2);
			enablePks.add("1925354803823900672");
			enablePks.add("1925355340115997696");
			enablePks.add("1928940555946265600");
			enablePks.add("1928940777875277824");
			CalBalanceModelHelper.updateBalRuleStatus("enable",enablePks);
			List<String> disablepks = new ArrayList<>(2);
			disablepks.add("1169503483590606848");
			disablepks.add("1169503961279889408");
			disablepks.add("1169492639108562944");
			disablepks.add("1169499921376608256");
			disablepks.add("1169502514765103104");
			disablepks.add("1159354520774529024");
			disablepks.add("1169491377411588096");
			disablepks.add("1169502927140683776");
			CalBalanceModelHelper.updateBalRuleStatus("disable",disablepks);
			CalDbParamServiceHelper.updateParam(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION, "true", null);
			DomainBalHelper helper = new DomainBalHelper();
			helper.disableDomainBal();

			// 记账范围未启用时，按核算体系补全账簿的组织分录
			Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
			// ACCOUNTRANGE_ENABLE acts as a one-time switch: it is set to true only after the fill
			// and save succeed, so later saves skip this block. If updateAndValidate throws, the
			// switch stays false.
			if(!accountrange_enable) {
				// Only enabled accounts whose book type has group cost type "A" are loaded, with
				// their org entries, so the entries can be extended in memory and then saved.
				DynamicObject[] costAccounts = BusinessDataServiceHelper.load("cal_bd_costaccount",
						"id,enable,booktype,booktype.groupcosttype,calorg,calsystem,orgentry.id,orgentry.entryid,orgentry.org,orgentry.seq",
						new QFilter[]{
								new QFilter("enable","=",Boolean.TRUE),
								new QFilter("booktype.groupcosttype","=","A")
						});
				this.load_calSys_update(costAccounts);
				this.updateAndValidate(costAccounts);
				CalDbParamServiceHelper.updateParam(CalDbParamConstant.ACCOUNTRANGE_ENABLE, "true", null);
			}

			CalDbParamServiceHelper.updateParam(CalDbParamConstant.PURWRITEOFF_UPDATE_HISDATA, "true", null);

			CalDbParamServiceHelper.updateParam(CalDbParamConstant.QUERY_PUR_BOOKDATE_MODEL, "1", null);
			CalDbParamServiceHelper.updateParam("cal_sort_algorithm", "NEW", null);
		}
	}


	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {

		// The key is the user id followed by "saveaddentry", e.g. user 100 gives
		// "100saveaddentry". A cached value under it skips the modify validator for this save.
		long currUserId = RequestContext.get().getCurrUserId();
		String lockKey = currUserId + "saveaddentry";
		String saveFromList = AppCache.get("cal")
				.get(lockKey, String.class);

		CalDbParamServiceHelper calDbParamServiceHelper = new CalDbParamServiceHelper();
		// The modify check applies only when no "ischeckexistdata" parameters exist, no list-save
		// marker is cached, and the first entity is already stored. Only the first entity of the
		// batch is examined.
		Map<String, String> dbParams = calDbParamServiceHelper.getKeyOrgValueMap("ischeckexistdata");
		if (dbParams.isEmpty() && StringUtils.isEmpty(saveFromList)
				&& QueryServiceHelper.exists("cal_bd_costaccount", e.getDataEntities()[0].getPkValue())) {
			/**
			 * 已有账簿的核算组织、核算体系或核算政策发生变更时，
			 * 由{@link BaseDataModifyValidator}校验是否允许保存
			 */
			if(!canModify(e.getDataEntities()[0])){
				// Registered only when canModify reports a change to the organisation, system or
				// policy, or when the stored record is gone.
				final BaseDataModifyValidator vali = new BaseDataModifyValidator();
				String entityKey = this.billEntityType.getName();
				vali.setOption(this.getOption());
				vali.setEntityType((BasedataEntityType) this.billEntityType);
				vali.setEntityKey(entityKey);
				vali.setOperationName(ResManager.loadKDString("保存", "CostAccountSaveOP_1", "fi-cal-opplugin", new Object[0]));
				vali.setOperateKey("save");
				vali.setOperateType("save");
				e.addValidator(vali);
			}
		}
		e.addValidator(new CostAccountIsMainValidator());
		e.addValidator(new CostAccountTypeValidator());
		//保存的时候在执行此校验
		String key = (String) operateMeta.get("type");
		if ("save".equals(key)) {
			e.addValidator(new CostAccountMustInputValidator());
			e.addValidator(new CostAccountRangeValidator());
		}
		// The marker is removed after validators are chosen, so it affects only this one save.
		AppCache.get("cal").remove(lockKey);
	}

	/*
	 * 比较保存前后账簿的核算组织、核算体系和核算政策，均未变更时返回true
	 * @param info
	 * @return boolean
	 */
	private boolean canModify(DynamicObject info) {
		// Returns true only when the stored organisation, system and policy ids all equal the
		// incoming ones. E.g. calorg 10 stored and 11 incoming gives false, so the modify
		// validator is added. A missing stored record also gives false.
		DynamicObject oldInfo = BusinessDataServiceHelper.loadSingle(info.getPkValue(), "cal_bd_costaccount", "id,calorg,calsystem,calpolicy");
		if(oldInfo == null) {
			return false;
		}
		if(oldInfo.getDynamicObject("calorg").getLong("id") != info.getDynamicObject("calorg").getLong("id")
				|| oldInfo.getDynamicObject("calsystem").getLong("id") != info.getDynamicObject("calsystem").getLong("id")
				|| oldInfo.getDynamicObject("calpolicy").getLong("id") != info.getDynamicObject("calpolicy").getLong("id")
				) {
			return false;
		}
		return true;
	}

	/* 余额表均无数据时返回true
	*/
	private Boolean isHashNoDataBalance() {
		// Each query reads at most one id row and uses no filter, since only emptiness matters.
		// Both data sets are closed by the try block.
		try (DataSet balanceData = QueryServiceHelper.queryDataSet("kd.fi.cal.opplugin.base.CostAccountSaveOP.isHashNoDataBalance", "cal_balance", "id", null, null, 1);
				DataSet balData = QueryServiceHelper.queryDataSet("kd.fi.cal.opplugin.base.CostAccountSaveOP.isHashNoDataBalance", "cal_bal", "id", null, null, 1)) {
			return balanceData.isEmpty() && balData.isEmpty();
		}
	}

	/**
	 * Adds, in memory only, an org entry for each owner the accounting system lists for the
	 * account's org and system that the entries lack. Persisting the entries is left to
	 * updateAndValidate.
	 */
	private void load_calSys_update(DynamicObject[] costAccounts) {
		for (DynamicObject costAccount_old : costAccounts) {
			DynamicObject calorg = costAccount_old.getDynamicObject("calorg");
			DynamicObject calsystem = costAccount_old.getDynamicObject("calsystem");
			if(calorg == null || calsystem == null) {
				continue;
			}
			Set<Long> ownerIdsByCalOrgAndCalSys = AccountingSysHelper.getOwnerIdsByCalOrgAndCalSys(calorg.getLong("id"),calsystem.getLong("id"),false);
			DynamicObjectCollection entrys_old = costAccount_old.getDynamicObjectCollection("orgentry");
			Set<Long> existsOrgIds = new HashSet<>();
			// The highest existing seq among entries with an org, or -1 when there is none.
			int maxSeq = -1;
			if (entrys_old != null) {
				for (DynamicObject entry : entrys_old) {
					DynamicObject org = entry.getDynamicObject("org");
					if (org == null) {
						continue;
					}
					maxSeq = Math.max(maxSeq, entry.getInt("seq"));
					existsOrgIds.add(org.getLong("id"));
				}
			}
			ownerIdsByCalOrgAndCalSys.removeAll(existsOrgIds);
			// New entries continue the sequence. E.g. existing seqs 1 and 2 for orgs 5 and 6, with
			// owners {5,6,7,8}, add 7 with seq 3 and 8 with seq 4. With no entries, the first
			// added entry gets seq 1.
			for(Long insertOwnerId:ownerIdsByCalOrgAndCalSys) {
				if(insertOwnerId == null || insertOwnerId == 0L)continue;
				// With no existing entries, numbering of the added entries starts at 1.
				if(maxSeq == -1) {
					maxSeq = 0;
				}
				DynamicObject newEntry = entrys_old.addNew();
				newEntry.set("org_id",insertOwnerId);
				newEntry.set("org",insertOwnerId);
				newEntry.set("seq",++maxSeq);
			}
		}
	}

	/**
	 * Works in four passes over group-type "A" accounts. It marks accounts whose entries repeat an
	 * org, groups the rest by book type and org and by enabled flag, picks one account per group,
	 * and saves the picked accounts. Any failure becomes one business exception.
	 */
	private void updateAndValidate(DynamicObject[] costaccounts) {
		// Holds array indexes, not ids; an account whose entries list the same org twice is left
		// out of every group and is not saved.
		Set<Integer> error_rownum = new HashSet<>();//分录中组织重复的账簿行号
		Map<String, Map<Boolean, Set<Long>>> group_enable_costaccount = new HashMap<>();//账簿类型#组织 -> 启用状态 -> 账簿id
		Map<Long, Integer> costaccountid_rownum = new HashMap<>();
		try {
			//校验账簿分录中是否存在重复组织
			for (int i = 0; i < costaccounts.length; i++) {
				DynamicObject headDynamic = costaccounts[i];
				if (headDynamic == null) {
					continue;
				}
				String accountType = costaccounts[i].getString("booktype.groupcosttype");
				if("A".equals(accountType)){
					Long org_id = null;
					Set<Long> samecostaccount_org = new HashSet<>();
					Map<Long,Integer> org_rownum = new HashMap<>();
					costaccountid_rownum.putIfAbsent(headDynamic.getLong("id"),i);
					DynamicObjectCollection dynamicObjectCollection = headDynamic.getDynamicObjectCollection("orgentry");
					for (int j = 0; j < dynamicObjectCollection.size(); j++) {
						DynamicObject dynamic = dynamicObjectCollection.get(j);
						org_id = null;
						if(dynamic == null || !dynamic.containsProperty("org")){
							continue;
						}
						Object orgValue = dynamic.get("org");
						// The org value may be a loaded object or a raw id, as for entries added
						// by load_calSys_update; both forms yield the id.
						if(orgValue instanceof DynamicObject){
							org_id = ((DynamicObject) orgValue).getLong("id");
						}
						if(orgValue instanceof Long){
							org_id = ((Long) orgValue);
						}
						if(org_id == null || org_id == 0L){
							continue;
						}
						org_rownum.putIfAbsent(org_id, j);
						if(!samecostaccount_org.add(org_id)){
							error_rownum.add(i);
						}
					}

				}
			}

			//按账簿类型和组织分组收集账簿
			for (int i = 0; i < costaccounts.length; i++) {
				DynamicObject headDynamic = costaccounts[i];
				if (headDynamic == null) {
					continue;
				}
				String accountType = costaccounts[i].getString("booktype.groupcosttype");
				if(!"A".equals(accountType) || error_rownum.contains(i)){
					continue;
				}

				DynamicObjectCollection dynamicObjectCollection = headDynamic.getDynamicObjectCollection("orgentry");
				for (int j = 0; j < dynamicObjectCollection.size(); j++) {
					DynamicObject dynamic = dynamicObjectCollection.get(j);
					Long orgId = null;
					Object orgValue = dynamic.get("org");
					if (orgValue instanceof DynamicObject) {
						orgId = ((DynamicObject) orgValue).getLong("id");
					}
					if (orgValue instanceof Long) {
						orgId = ((Long) orgValue);
					}
					if(orgId == null){
						continue;
					}
					// The group key is book type id and org id joined by "#". E.g. book type 300
					// with org 7 gives "300#7", which maps enabled or disabled to a set of account
					// ids.
					String groupKey = headDynamic.getDynamicObject("booktype").getLong("id") + "#" + orgId;
					boolean enable = headDynamic.getBoolean("enable");
					group_enable_costaccount.putIfAbsent(groupKey, new HashMap<>());
					Map<Boolean, Set<Long>> enable_costAccounts = group_enable_costaccount.get(groupKey);
					enable_costAccounts.putIfAbsent(enable,new HashSet<>());
					enable_costAccounts.get(enable).add(headDynamic.getLong("id"));
				}
			}
			//为每个分组确定要保存的账簿，优先取启用的账簿，其次取禁用的
			Map<String,Long> group_success = new HashMap<>();
			for (Map.Entry<String, Map<Boolean, Set<Long>>> entry : group_enable_costaccount.entrySet()) {
				String booktype_ownerid = entry.getKey();
				Map<Boolean, Set<Long>> enable_costaccounts = entry.getValue();
				// Parses the key back into its parts, e.g. "300#7" gives book type 300 and owner
				// 7.
				long booktype = booktype_ownerid.split("#") == null ? 0L : booktype_ownerid.split("#").length > 0 ? Long.parseLong(booktype_ownerid.split("#")[0]): 0L;
				long ownerid = booktype_ownerid.split("#") == null ? 0L : booktype_ownerid.split("#").length > 1 ? Long.parseLong(booktype_ownerid.split("#")[1]): 0L;
				Set<Long> costaccountids = enable_costaccounts.values().stream().flatMap(value -> value.stream()).collect(Collectors.toSet());
				//分组中有多个账簿
				if(enable_costaccounts.size() > 1 || (enable_costaccounts.size() == 1 && costaccountids.size() > 1)){
					if(!costaccountids.isEmpty()){
						QFilter q = new QFilter("orgentry.org", "in", ownerid);
						String queryField="id,number,orgentry.org,orgentry.org.number";
						QFilter q1 = new QFilter("booktype", "=", booktype);
						QFilter q2 = new QFilter("id", "in", costaccountids);
						DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costaccount", queryField, new QFilter[]{q,q1,q2}, null);
						if(rows != null){
							for (DynamicObject row:rows){
								long costaccountid = row.getLong("id");
								group_success.putIfAbsent(booktype_ownerid,costaccountid);
							}
						}
					}
					continue;
				}else if(enable_costaccounts.isEmpty()){
					continue;
				}
				Set<Long> enables = enable_costaccounts.get(true);
				Set<Long> disables = enable_costaccounts.get(false);
				// A one-account group holds a single flag, so this is that account, enabled or
				// disabled.
				List<Long> exist = enables != null && !enables.isEmpty() ? new ArrayList<>(enables)
						: new ArrayList<>(disables);

				//同账簿类型同组织下不存在其他账簿时才选中
				if(!exist.isEmpty()){
					// The lone account is picked only if no other stored account of this book type
					// already carries this org; otherwise the group is not saved.
					QFilter q = new QFilter("orgentry.org", "in", ownerid);
					String queryField="id,number,orgentry.org,orgentry.org.number";
					QFilter q1 = new QFilter("booktype", "=", booktype);
					QFilter q2 = new QFilter("id", "not in", exist);
					DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costaccount", queryField, new QFilter[]{q,q1,q2},null);
					if(rows == null || rows.isEmpty()){
						group_success.putIfAbsent(booktype_ownerid,exist.get(0));
					}
				}
			}
			//多账簿分组仍未选中时，取第一个启用账簿，其次取禁用账簿
			for (Map.Entry<String, Map<Boolean, Set<Long>>> entry : group_enable_costaccount.entrySet()) {
				String booktype_ownerid = entry.getKey();
				Map<Boolean, Set<Long>> enable_costaccounts = entry.getValue();
				Set<Long> costaccountids = enable_costaccounts.values().stream().flatMap(value -> value.stream()).collect(Collectors.toSet());
				// Fallback for multi-account groups the query did not settle. It takes the first
				// enabled id in hash-set iteration order, else the first disabled one.
				if(!(enable_costaccounts.size() > 1 || (enable_costaccounts.size() == 1 && costaccountids.size() > 1)) || group_success.containsKey(booktype_ownerid)){
					continue;
				}
				Long costaccountid = null;
				Set<Long> enable_costaccountids = enable_costaccounts.get(true);
				if(enable_costaccountids != null){
					Iterator<Long> iterator = enable_costaccountids.iterator();
					while(costaccountid == null && iterator.hasNext()) {
						costaccountid = iterator.next();
					}
				}
				Set<Long> disable_costaccountids = enable_costaccounts.get(false);
				if(costaccountid == null && disable_costaccountids != null){
					Iterator<Long> iterator = disable_costaccountids.iterator();
					while(costaccountid == null && iterator.hasNext()) {
						costaccountid = iterator.next();
					}
				}
				if(costaccountid != null){
					group_success.putIfAbsent(booktype_ownerid,costaccountid);
				}
			}
			// An account picked for any one group is saved with all of its entries, including
			// entries for groups where it was not picked.
			List<Long> successCostAccountIds = group_success.values().stream().collect(Collectors.toList());
			Set<DynamicObject> success_costaccounts = Arrays.stream(costaccounts).filter(costaccount -> successCostAccountIds.contains(costaccount.getLong("id"))).collect(Collectors.toSet());
			if(!success_costaccounts.isEmpty()){
				// Saves in batches of at most 1000 using Guava's partition; e.g. 2500 accounts
				// give three saves of 1000, 1000 and 500.
				List<List<DynamicObject>> batchs = Lists.partition(new ArrayList<>(success_costaccounts), 1000);
				for(List<DynamicObject> batch : batchs) {
					SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
				}
			}
		}catch (Exception e){
			// Any exception from the passes above is logged with its detail and replaced by a
			// business exception telling the user to maintain owners manually.
			log.info("核算成本记录记账范围自动升级报错：{}",e);
			throw new KDBizException(ResManager.loadKDString("“从核算体系自动获取”失败，请手动维护货主。", "CostAccountPlugin_11", "fi-cal-formplugin", new Object[0]));
		}
	}
}
