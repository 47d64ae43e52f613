/*
 * Checks, at list save, the cost account records whose book type has groupcosttype "A", so that
 * within one book type each owner (the org in orgentry) belongs to only one cost account. Before
 * any check, each qualifying record gets extra owner entries derived from its accounting org and
 * accounting system, so the checks see those owners too. Owners repeated inside one record are
 * flagged first. The remaining records are then grouped by book type and owner, split by enable
 * flag. A group with one account is compared with stored cost accounts; a group with several keeps
 * one account and flags the rest. Any exception during these steps is logged and rethrown as one
 * business error.
 */
package kd.fi.cal.opplugin.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;

/**
 * 列表页面保存检查，只查成本账簿的账簿类别核算类型为A的数据。
 * 主要是检查同一个账簿类别的成本账簿，是否存在同一个货主被多个成本账簿同时使用的情况。
 */
public class CostAccountRangeListValidator extends AbstractValidator {
    
    /**
     * Used only in the catch block, to record the exception before it becomes a business error.
     */
    private Log log = LogFactory.getLog(CostAccountRangeListValidator.class);

    /**
     * Reports each problem through addErrorMessage on the record it belongs to and keeps checking,
     * so one save can collect many messages; only an exception aborts with a single error.
     */
    @Override
    public void validate() {

    	if(dataEntities == null) {
    		return;
    	}
    	
    	//记录成本账簿id对应的账簿类别编码
    	Map<Long,String> id_booktype_number = new HashMap<>();
    	// Book type number per cost account id, used only as the last placeholder of the "also
    	// belongs to" message; records with no head or no book type are left out, and
    	// String.format then prints "null" there.
    	for(ExtendedDataEntity billInfo:dataEntities) {
    		DynamicObject head = billInfo.getDataEntity();
    		if(head == null) {
    			continue;
    		}
    		DynamicObject booktype = head.getDynamicObject("booktype") == null?null:head.getDynamicObject("booktype");
    		if(booktype == null) {
    			continue;
    		}
    		id_booktype_number.put(head.getLong("id"), booktype.getString("number"));
    	}
    	
    	//数据包，目前只处理核算类型为A的
    	List<DynamicObject> legal = new ArrayList<>();
    	
    	// An empty selection passes with nothing to check.
    	if (dataEntities == null || dataEntities.length <= 0) {
    		return;
    	}
    	
    	// Only records whose book type has groupcosttype "A" are enriched and checked; every later
    	// loop repeats this filter, so other records never get a message from this validator.
    	for (int i = 0; i < dataEntities.length; i++) {
    		String accountType = this.dataEntities[i].getDataEntity().getString("booktype.groupcosttype");
    		if ("A".equals(accountType)) {
    			legal.add(this.dataEntities[i].getDataEntity());
    		}
    	}
    	
    	// Owners are added before checking, so the duplicate and cross-account checks below
    	// include owners from the accounting system, not only those entered by hand.
    	try {
    		//处理核算体系中的货主到单据上，放入到整包dataEntities待校验。下面全使用dataEntities数组进行后续逻辑
    		load_calSys(legal);
    		
    		// Indexes into dataEntities of records with a duplicate owner in their own entries;
    		// the grouping loop skips them, so such a record gets only the duplicate message.
    		Set<Integer> error_rownum = new HashSet<>();
    		
    		//key:账簿类别id#货主id；value:map:key:是否启用，value:该启用状态下的成本账簿id
    		Map<String,Map<Boolean,Set<Long>>> group_enable_costaccount = new HashMap<>();
    		//记录成本账簿id在dataEntities中的行号
    		Map<Long,Integer> costaccountid_rownum = new HashMap<>();
    		//用于错误提示时，拼接成本账簿的number
    		Map<Long,DynamicObject> costaccountid_costaccount = new HashMap<>();
    		//用于错误提示时，拼接货主名称
    		Map<Long,String> ownerid_number = new HashMap<>();
    		//检查一个成本账簿下的同一个货主是否重复，重复则拦截
    		for(int i = 0;i < dataEntities.length;i++) {
    			
    			DynamicObject headDynamic = dataEntities[i].getDataEntity();
    			if(headDynamic == null) {
    				continue;
    			}
    			
    			String accountType = dataEntities[i].getDataEntity().getString("booktype.groupcosttype");
    			if (!"A".equals(accountType)) {
    				continue;
    			}
    			
    			Long org_id = null;
    			//检查一个条目下的分录的货主是否重复
    			Set<Long> samecostaccount_org = new HashSet<>();
    			Map<Long,Integer> org_rownum = new HashMap<>();
    			// putIfAbsent keeps the first index if the same id is selected twice, so messages
    			// for that account always point at that row.
    			costaccountid_rownum.putIfAbsent(headDynamic.getLong("id"),i);
    			costaccountid_costaccount.putIfAbsent(headDynamic.getLong("id"),headDynamic);
    			
    			String entrystr = "orgentry";
    			DynamicObjectCollection dynamicObjectCollection = headDynamic.getDynamicObjectCollection(entrystr);
    			for (int j = 0; j < dynamicObjectCollection.size(); j++) {
    				
    				DynamicObject dynamic = dynamicObjectCollection.get(j);
    				// Entries without an org are skipped, so they neither count as duplicates nor
    				// join a group.
    				if(dynamic==null||!dynamic.containsProperty("org")||dynamic.getDynamicObject("org")==null) {
    					continue;
    				}
    				
    				org_id = dynamic.getDynamicObject("org").getLong("id");
    				if (org_id == null) {
    					continue;
    				}
    				
    				// Keeps where each owner first appeared, for the duplicate message: owners A,
    				// B, A at entries 0, 1, 2 give "row 3 duplicates row 1".
    				org_rownum.putIfAbsent(org_id, j);
    				ownerid_number.putIfAbsent(org_id,dynamic.getDynamicObject("org").getString("name"));
    				
    				// add returns false from the second occurrence on; each repeat adds its own
    				// message, and the record index is marked as failed.
    				if (!samecostaccount_org.add(org_id)) {
    					String err = ResManager.loadKDString("第%1$d行与第%2$d行重复，请删除一条分录。", "CostAccountTypeValidator_1", "fi-cal-opplugin");
    					String errMsg=String.format(err,j+1,(org_rownum.get(org_id)==null?0:org_rownum.get(org_id))+1);
    					this.addErrorMessage(dataEntities[i], errMsg);
    					error_rownum.add(i);
    				}
    			}
    		}
    		
    		//将校验通过的行放入分组
    		for(int i =0;i<dataEntities.length;i++) {
    			
    			DynamicObject headDynamic = dataEntities[i].getDataEntity();
    			if(headDynamic == null) {
    				continue;
    			}
    			
    			String accountType = dataEntities[i].getDataEntity().getString("booktype.groupcosttype");
    			if (!"A".equals(accountType)||error_rownum.contains(i)) {
    				continue;
    			}
    			
    			String entrystr = "orgentry";
    			DynamicObjectCollection dynamicObjectCollection = headDynamic.getDynamicObjectCollection(entrystr);
    			for (int j = 0; j < dynamicObjectCollection.size(); j++) {
    				DynamicObject dynamic = dynamicObjectCollection.get(j);
    				if(dynamic==null||dynamic.getDynamicObject("org")==null) {
    					continue;
    				}
    				// Group key joins book type id and owner id with "#", e.g. book type 100 and
    				// owner 200 give "100#200"; the inner map splits that group's account ids by
    				// enable flag, so it has at most two entries.
    				String groupKey = headDynamic.getDynamicObject("booktype").getLong("id") + "#"
    						+ dynamic.getDynamicObject("org").getLong("id");
    				boolean enable = headDynamic.getBoolean("enable");

    				group_enable_costaccount.putIfAbsent(groupKey, new HashMap<>());
    				Map<Boolean, Set<Long>> enable_costAccounts = group_enable_costaccount.get(groupKey);
    				enable_costAccounts.putIfAbsent(enable, new HashSet<>());
    				enable_costAccounts.get(enable).add(headDynamic.getLong("id"));
    			}
    		}

    		// Per group key, the cost account that keeps the owner; every other account in a
    		// multi-account group is reported against it.
    		Map<String,Long> group_success = new HashMap<>();
    		//对分组检查货主是否只属于一个成本账簿
    		for(Map.Entry<String, Map<Boolean, Set<Long>>> entry:group_enable_costaccount.entrySet()) {
    			
    			String booktype_ownerid = entry.getKey();
    			Map<Boolean, Set<Long>> enable_costaccounts = entry.getValue();
    			
    			// Reads both ids back from the key: "100#200" gives booktype 100 and ownerid 200.
    			long booktype = booktype_ownerid.split("#") == null ? 0 : booktype_ownerid.split("#").length > 0 ? Long.parseLong(booktype_ownerid.split("#")[0]) : 0;
    			long ownerid = booktype_ownerid.split("#") == null ? 0 : booktype_ownerid.split("#").length > 1 ? Long.parseLong(booktype_ownerid.split("#")[1]) : 0;
    			
    			Set<Long> costaccountids = enable_costaccounts.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

    			//同一账簿类别、同一货主在选中数据中对应多个成本账簿时，取查询到的第一个作为保留的成本账簿
    			if ((enable_costaccounts.size() > 1 || (enable_costaccounts.size() == 1 && costaccountids.size() > 1))) {
    				
    				if (costaccountids.isEmpty()) {
    					continue;
    				}
    				
    				// Reached when the group has accounts in both enable states, or several in one
    				// state. The query keeps only the group's accounts that, as stored, already
    				// hold this owner under this book type; the first returned row becomes the
    				// kept account, and with no rows the fallback loop below chooses one.
    				QFilter q = new QFilter("orgentry.org", "in", ownerid);
    				String queryField = "id,number,orgentry.org,orgentry.org.number";
    				QFilter q1 = new QFilter("booktype", "=", booktype);
    				QFilter q2 = new QFilter("id","in",costaccountids);
    				DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costaccount", queryField, new QFilter[] {q,q1,q2}, null);

    				if (rows != null) {
    					for (DynamicObject row : rows) {
    						long costaccountid = row.getLong("id");
    						group_success.putIfAbsent(booktype_ownerid, costaccountid);
    					}
    				}
    			} else {

    				// One selected account for this owner and book type; it is compared with
    				// stored cost accounts outside the selection.
    				if (!enable_costaccounts.isEmpty()) {

    					//同一账簿类别下，同一货主，只对应一个成本账簿时
    					Set<Long> enables = enable_costaccounts.get(true);
    					Set<Long> disables = enable_costaccounts.get(false);

    					// With exactly one enable state in the map, the enabled set is used when
    					// present and the disabled set otherwise.
    					List<Long> exist = enables != null && !enables.isEmpty() ? new ArrayList<>(enables) : new ArrayList<>(disables);
    					if (!exist.isEmpty()) {
    						//检查货主是否还属于其他已存在的成本账簿
    						QFilter q = new QFilter("orgentry.org", "in", ownerid);
    						String queryField = "id,number,orgentry.org,orgentry.org.number";
    						QFilter q1 = new QFilter("booktype", "=", booktype);
    						// Any stored account other than the selected one that lists the same
    						// owner under the same book type is a conflict.
    						QFilter q2 = new QFilter("id", "not in", exist);
    						DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costaccount", queryField, new QFilter[] {q, q1, q2}, null);
    						// Each conflicting row adds one message to the selected account's
    						// record, naming the other account's number; with no conflict the
    						// selected account is recorded as kept.
    						if (rows != null && !rows.isEmpty()) {
    							for(DynamicObject row:rows) {
    								String costaccountnumber = row.getString("number");
    								final String msg1 = ResManager.loadKDString("第%1$d行，货主“%2$s”同时还属于成本账簿“%3$s”，且账簿类别都是“%4$s”。", "CostAccountTypeValidator_4", "fi-cal-opplugin");
    								String errMsg = String.format(msg1, costaccountid_rownum.get(exist.get(0))+1,ownerid_number.get(ownerid),costaccountnumber,id_booktype_number.get(exist.get(0)));
    								Integer rownum = costaccountid_rownum.get(exist.get(0));
    								if (rownum != null) {
    									this.addErrorMessage(dataEntities[rownum.intValue()], errMsg);
    								}
    							}
    						} else {
    							group_success.putIfAbsent(booktype_ownerid, exist.get(0));
    						}
    					}
    				}
    			}
    		}
    		//对于上面未确定保留成本账簿的重复分组，优先取启用的第一个，否则取未启用的第一个
    		for(Map.Entry<String, Map<Boolean, Set<Long>>> entry:group_enable_costaccount.entrySet()) {
    			
    			String booktype_ownerid = entry.getKey();
    			Map<Boolean, Set<Long>> enable_costaccounts = entry.getValue();
    			Set<Long> costaccountids = enable_costaccounts.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    			
    			// Only multi-account groups that the query left without a kept account are handled
    			// here.
    			if(!(enable_costaccounts.size() > 1 || (enable_costaccounts.size() == 1 && costaccountids.size() > 1))||group_success.containsKey(booktype_ownerid)) {
    				continue;
    			}
    			
    			// Takes the first id yielded by the enabled set's iterator, else the first from
    			// the disabled set; HashSet order decides which one, not the order of selection.
    			Long costaccountid = null;
    			Set<Long> enable_costaccountids = enable_costaccounts.get(true);
    			if(enable_costaccountids!=null) {
    				Iterator<Long> iterator = enable_costaccountids.iterator();
    				while(costaccountid == null&&iterator.hasNext()) {
    					costaccountid = iterator.next();
    				}
    			}

    			Set<Long> disable_costaccountids = enable_costaccounts.get(false);
    			if(costaccountid == null&&disable_costaccountids!=null) {
    				Iterator<Long> iterator = disable_costaccountids.iterator();
    				while(costaccountid == null&&iterator.hasNext()) {
    					costaccountid = iterator.next();
    				}
    			}
    			
    			if(costaccountid!=null) {
    				group_success.putIfAbsent(booktype_ownerid, costaccountid);
    			}
    		}
    		//重复分组中除保留的成本账簿外，其余都提示错误
    		for(Map.Entry<String, Map<Boolean, Set<Long>>> entry:group_enable_costaccount.entrySet()) {
    			
    			String booktype_ownerid = entry.getKey();
    			Map<Boolean, Set<Long>> enable_costaccounts = entry.getValue();
    			long ownerid = booktype_ownerid.split("#") == null ? 0 : booktype_ownerid.split("#").length > 1 ? Long.parseLong(booktype_ownerid.split("#")[1]) : 0;
    			Set<Long> costaccountids = enable_costaccounts.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    			// Single-account groups were settled above and get no message here.
    			if(!(enable_costaccounts.size() > 1 || (enable_costaccounts.size() == 1 && costaccountids.size() > 1))) {
    				continue;
    			}
    			
    			Long success_costaccountid = group_success.get(booktype_ownerid);
    			Set<Long> error_costaccountids = enable_costaccounts.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    			// Example: accounts 1, 2 and 3 share owner 200 under one book type and 2 is kept;
    			// the records of 1 and 3 each get a message naming account 2.
    			error_costaccountids.remove(success_costaccountid);
    			for(Long error_costaccountid:error_costaccountids) {
    				String msg1 = ResManager.loadKDString("第%1$d行，货主“%2$s”同时还属于成本账簿“%3$s”，且账簿类别都是“%4$s”。", "CostAccountTypeValidator_4", "fi-cal-opplugin");
    				// Placeholders are the failing account's row, the owner's name, the kept
    				// account's number and the failing account's book type number.
    				String errMsg = String.format(msg1, costaccountid_rownum.get(error_costaccountid)+1,ownerid_number.get(ownerid),costaccountid_costaccount.get(success_costaccountid)==null?"":costaccountid_costaccount.get(success_costaccountid).getString("number"),id_booktype_number.get(error_costaccountid));
    				Integer rownum = costaccountid_rownum.get(error_costaccountid);
    				if (rownum != null) {
    					this.addErrorMessage(dataEntities[rownum.intValue()], errMsg);
    				}
    			}
    		}
    	} catch (Exception e) {
    		// Exceptions from both the enrichment and the checks land here, so a failure in any
    		// step shows the same message asking the user to maintain owners by hand.
    		log.info("核算成本记录列表【从核算体系拉取货主】报错：{}",e);
    		throw new KDBizException(ResManager.loadKDString("“从核算体系自动获取”失败，请手动维护货主。", "CostAccountPlugin_11", "fi-cal-formplugin"));
    	}
    }
    
    /**
     * 设置“货主范围”数据，根据核算组织+核算体系取得货主，
     * 放在所有列表选中行的分录上，其中已有的货主要剔除。
     * @param legal 核算类型为A的成本账簿单据数据包
     */
    private void load_calSys(List<DynamicObject> legal) {
    	// bos_org objects by id, shared across all records, so an owner loaded for one record is
    	// also used for later ones.
    	Map<Long,DynamicObject> ownerMap = new HashMap<>();
    	Map<Long,DynamicObject> costAccountMap = new HashMap<>();
    	for(DynamicObject cur:legal) {
    		costAccountMap.putIfAbsent(cur.getLong("id"), cur);
    	}
    	for(DynamicObject cur:legal) {
    		
    		DynamicObject calorg = cur.getDynamicObject("calorg");
    		DynamicObject calsystem = cur.getDynamicObject("calsystem");
    		//必须核算组织和核算体系非空
    		if (calorg == null || calsystem == null) {
    			continue;
    		}
    		// Candidate owners for this accounting org and accounting system pair, as returned by
    		// the helper.
    		Set<Long> ownerIdsByCalOrgAndCalSys = AccountingSysHelper.getOwnerIdsByCalOrgAndCalSys(calorg.getLong("id"),calsystem.getLong("id"),false);
    		
    		//已有的货主id不要增，并且要提取所有货主的最大序号，在后面的新加货主，依次累加序号
    		int maxSeq= -1;
    		String entrystr="orgentry";
			DynamicObjectCollection entrys = cur.getDynamicObjectCollection(entrystr);
			Set<Long> existsOrgIds = new HashSet<>();
			if(entrys!=null) {
				for(DynamicObject entry:entrys) {
					DynamicObject org = entry.getDynamicObject("org");
					if(org==null) {
						continue;
					}
					existsOrgIds.add(org.getLong("id"));
					// Only entries with an org count toward maxSeq; with none it stays -1 and is
					// reset to 0, so new rows start at 1. Example: seq 1, 2, 3 present plus two
					// new owners give seq 4 and 5.
					maxSeq = Math.max(maxSeq,entry.getInt("seq"));
				}
			}
			if(maxSeq==-1) {
				maxSeq=0;
			}
			//去除已有货主记录
			ownerIdsByCalOrgAndCalSys.removeAll(existsOrgIds);
			//去除为null和空的货主id
			ownerIdsByCalOrgAndCalSys = ownerIdsByCalOrgAndCalSys.stream().filter(ownerId->ownerId!=null&&ownerId!=0).collect(Collectors.toSet());
			// Owners already in the entries and null or 0 ids are dropped before loading, so no
			// owner already listed is added again.
			if(!ownerIdsByCalOrgAndCalSys.isEmpty()) {
				// Only id and name are loaded; the name becomes the owner text in error messages.
				DynamicObject[] owners = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[] {new QFilter("id","in",ownerIdsByCalOrgAndCalSys)});
				if(owners!=null) {
					for(DynamicObject owner:owners) {
						ownerMap.put(owner.getLong("id"), owner);
					}
				}
			}
			
			for(Long addId: ownerIdsByCalOrgAndCalSys) {
				if(addId==null||addId==0) {
					continue;
				}
				DynamicObjectCollection orgentrys = cur.getDynamicObjectCollection(entrystr);
		    	//分录不为空 & 货主存在
				if(orgentrys!=null&&ownerMap.containsKey(addId)&&ownerMap.get(addId)!=null) {
					// Owner ids that did not load from bos_org are skipped, so only owners that
					// exist get a row.
					DynamicObject newRow = orgentrys.addNew();
					// Each new row gets a generated id for t_cal_orgentry, both the org object and
					// its org_id, and the next sequence number.
					newRow.set("id",DB.genLongId("t_cal_orgentry"));
					newRow.set("org",ownerMap.get(addId));
					newRow.set("org_id", addId);
					maxSeq += 1;
					newRow.set("seq", maxSeq);
				}
			}
    	}
    
	}
}
