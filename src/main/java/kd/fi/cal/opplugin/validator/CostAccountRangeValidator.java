/*
 * Checks cost account records on save in two passes over the entities. It first reads each
 * record's book type to learn its group cost type: "A" uses the org entry and "C" uses the
 * profit-center entry. It then walks that entry to report empty ranges and rows that repeat the
 * same org or profit center, and for each clean record it remembers the first row index of each
 * id. Records with no in-entry duplicates are then checked against stored cal_bd_costaccount data
 * in batches, to find conflicts with other accounts. All messages are held in maps keyed by record
 * id and attached to the entities only at the end, where a run with no errors also clears a
 * per-user key in the "cal" app cache.
 */
package kd.fi.cal.opplugin.validator;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 *  校验成本账簿分录中
 *  1、存在重复的利润中心/货主；
 *  2、重复利润中心/货主已属于其他成本账簿；
 *
 */
public class CostAccountRangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 货主范围校验开关
        Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
        // When the operation carries no entities there is nothing to check, so the method returns
        // before any map is built.
        ExtendedDataEntity[] billInfos = this.getDataEntities();
        if (billInfos == null || billInfos.length == 0) {
            return;
        }
        // Each of these three maps is keyed by the record's own id. They hold the book type's
        // group cost type (only when it is non-empty), the book type id (used to limit the type
        // "A" query) and the book type number (used in the type "A" conflict message).
        Map<Long, String> id_costtype = new HashMap<>();
        Map<Long, Long> id_booktype = new HashMap<>();
        Map<Long, String> id_booktype_number = new HashMap<>();
        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObject head = billInfo.getDataEntity();
            if(head == null){
                continue;
            }
            DynamicObject booktype = (head.getDynamicObject("booktype") == null) ? null : head.getDynamicObject("booktype");
            if (booktype != null) {
                id_booktype.put(head.getLong("id"), booktype.getLong("id"));
                id_booktype_number.put(head.getLong("id"), booktype.getString("number"));
                // A record whose book type has an empty group cost type is left out of
                // id_costtype, so the second loop skips it entirely.
                if (!StringUtils.isEmpty(booktype.getString("groupcosttype"))) {
                    id_costtype.put(head.getLong("id"), booktype.getString("groupcosttype"));
                }
            }
        }

        // error holds duplicate-row messages found inside one record, and error_other holds
        // conflicts with other stored accounts. Both use sets, so the same text reported twice for
        // a record appears only once.
        Map<Long, Set<String>> error = new HashMap<>();
        Map<Long, Set<String>> error_other = new HashMap<>();
        //成本账簿id_单据行数
        Map<Long, Integer> costaccountid_rownum = new HashMap<>();
        //成本账簿id_利润中心/库存组织id_row数
        Map<Long, Map<Long, Integer>> success_id_profitcenter_org_row = new HashMap<>();
        Map<Long, Integer> profitcenter_org_row;
        Map<Long, Map<Long, Integer>> id_profitcenter_org_row;
        Set<Long> profitcenter_org;
        // The index i is stored in costaccountid_rownum so that messages, which are collected by
        // id, can later be attached to the right entity. Because putIfAbsent is used, entities
        // that share an id all map to the first one's index.
        for(int i =0;i<dataEntities.length;i++){
            DynamicObject headDynamic = dataEntities[i].getDataEntity();
            if(headDynamic == null){
                continue;
            }
            Long profitcenter_org_id = null;
            //核算组织类型
            String curType = id_costtype.get(headDynamic.getLong("id"));
            // A record with no cost type is skipped before its index is recorded, so it never
            // receives a message from this validator.
            if(StringUtils.isEmpty(curType)){
                continue;
            }
            //成本账簿对应单据行数
            costaccountid_rownum.putIfAbsent(headDynamic.getLong("id"),i);
            //核算组织对应的分录
            String entrystr = "A".equals(curType)?"orgentry":"profitcenterentry";
            // Type "A" reads orgentry and every other type reads profitcenterentry. Only "A" and
            // "C" set an id further down, so any other type passes with no checks.
            DynamicObjectCollection dynamicObjectCollection = headDynamic.getDynamicObjectCollection(entrystr);
            //空分录报错
            if(dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()){
                // An empty range for type "A" is reported only when the switch is on. If the
                // message stays null nothing is added, and the record is skipped either way, so it
                // never reaches the stored-data check.
                String str = null;
                if("A".equals(curType) && accountrange_enable){
                    str = ResManager.loadKDString("货主范围必须至少有一条不为空的分录。","CostAccountPlugin_6",
                            "fi-cal-formplugin",new Object[0]);
                }
                if("C".equals(curType)){
                    str = ResManager.loadKDString("利润中心范围必须至少有一条分录。","CostAccountPlugin_7",
                            "fi-cal-formplugin",new Object[0]);
                }

                if(!StringUtils.isEmpty(str)){
                    this.addErrorMessage(dataEntities[i],str);
                }
                continue;
            }
            //成本账簿_利润中心/库存组织_行数
            id_profitcenter_org_row = new HashMap<>();
            //利润中心/库存组织
            profitcenter_org = new HashSet<>();
            // A row counts only if it has a non-null profitcenter (type "C") or a non-null org
            // (type "A" with the switch on). Skipped rows still advance j, so reported row numbers
            // keep the entry's own positions.
            for(int j =0;j<dynamicObjectCollection.size();j++){
                DynamicObject dynamic = dynamicObjectCollection.get(j);
                //利润中心类型
                if("C".equals(curType)){
                    if(dynamic != null && dynamic.containsProperty("profitcenter")){
                        if(dynamic.getDynamicObject("profitcenter") == null){
                            continue;
                        }
                        profitcenter_org_id = dynamic.getDynamicObject("profitcenter").getLong("id");
                    }else{
                        continue;
                    }
                }
                //库存组织/货主类型
                if("A".equals(curType) && accountrange_enable){
                    if(dynamic != null && dynamic.containsProperty("org")){
                        if(dynamic.getDynamicObject("org") == null){
                            continue;
                        }
                        profitcenter_org_id = dynamic.getDynamicObject("org").getLong("id");
                    }else{
                        continue;
                    }
                }
                // The id stays null only when neither branch applied, that is another cost type or
                // type "A" with the switch off. In that case every row is skipped and no inner map
                // is created for the record.
                if(profitcenter_org_id != null){
                    id_profitcenter_org_row.putIfAbsent(headDynamic.getLong("id"),new HashMap<>());
                    profitcenter_org_row = id_profitcenter_org_row.get(headDynamic.getLong("id"));
                }else{
                    continue;
                }
                //分录有重复利润中心/库存组织
                if(profitcenter_org.add(profitcenter_org_id)){
                    profitcenter_org_row.put(profitcenter_org_id,j);
                    continue;
                }else{
                    String errMsg = String.format(
                            ResManager.loadKDString("第%1$d行与第%2$d行重复，请删除一条分录。",
                                    "CostAccountTypeValidator_1", "fi-cal-opplugin",
                                    new Object[0]),
                            j + 1, ( profitcenter_org_row.get(profitcenter_org_id)==null?0:profitcenter_org_row.get(profitcenter_org_id)) + 1);
                    error.putIfAbsent(headDynamic.getLong("id"),new HashSet<>());
                    error.get(headDynamic.getLong("id")).add(errMsg);
                }

            }
            // A record with any in-entry duplicate is kept out of the stored-data check. If the
            // record had no usable row, the lookup below stores null, and the second loop skips
            // that entry.
            if(error.containsKey(headDynamic.getLong("id"))){
                continue;
            }
            success_id_profitcenter_org_row.putIfAbsent(headDynamic.getLong("id"),id_profitcenter_org_row.get(headDynamic.getLong("id")));
        }



        // Second phase: for each record without in-entry duplicates, every id in its range is
        // looked up in other saved accounts.
        for(Map.Entry<Long,Map<Long, Integer>> entry :success_id_profitcenter_org_row.entrySet()){
            Long headId = entry.getKey();
            profitcenter_org_row = entry.getValue();
            //核算组织类型
            String curType = id_costtype.get(headId);
            if(profitcenter_org_row == null || profitcenter_org_row.keySet().isEmpty()){
                continue;
            }
            List<Long> ids = new ArrayList<>(profitcenter_org_row.keySet());
            //按1000条拆分查询

            List<List<Long>> partition = Lists.partition(ids, 1000);
            //循环
            for(List<Long> ids_split : partition){
                QFilter q = null;
                QFilter q1 = null;
                QFilter q2 = null;
                String queryField = null;
                // Type "C" excludes only the record itself, so a profit center found in any other
                // account is a conflict. Type "A" also requires the same book type id, so the same
                // org may appear in accounts of different book types.
                if("C".equals(curType)){
                    q = new QFilter("profitcenterentry.profitcenter","in",ids_split);
                    queryField = "id,number,profitcenterentry.profitcenter,profitcenterentry.profitcenter.number";
                    //排除当前成本账簿
                    q1 = new QFilter("id","!=",headId);
                }
                if("A".equals(curType)){
                    q = new QFilter("orgentry.org","in",ids_split);
                    queryField = "id,number,orgentry.org,orgentry.org.number";
                    //同账簿类别
                    q1 = new QFilter("booktype","=",id_booktype.get(headId));
                    //排除本身单据
                    q2 = new QFilter("id", "!=", headId);
                }
                // Each returned row carries the other account's number plus the matched entry's
                // org or profit center id and number.
                DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costaccount",queryField,new QFilter[]{q,q1,q2},null);

                if(rows == null){
                    continue;
                }
                //循环rows,取出重复的利润中心
                Long profitcenter_org_id = null;
                String number = null;
                String costNumber = null;
                for(DynamicObject row : rows){
                    if("C".equals(curType)){
                        profitcenter_org_id = row.getLong("profitcenterentry.profitcenter");
                        number = row.getString("profitcenterentry.profitcenter.number");
                        costNumber = row.getString("number");
                    }
                    if("A".equals(curType) && accountrange_enable){
                        profitcenter_org_id = row.getLong("orgentry.org");
                        number = row.getString("orgentry.org.number");
                        costNumber = row.getString("number");
                    }
                    // The reported row comes from this record's first index for the conflicting
                    // id, plus one. For example, an id first seen at index 4 gives 第5行. An id
                    // missing from the map falls back to row 1.
                    if(profitcenter_org_id != null){
                        String msg = "";
                        //如果是利润中心，则不能重复
                        if("C".equals(curType)){
                            msg = ResManager.loadKDString("第%1$d行，利润中心“%2$s”已属于成本账簿“%3$s”，一个利润中心只能属于一个利润中心成本账簿，请处理。",
                                    "CostAccountTypeValidator_2", "fi-cal-opplugin",
                                    new Object[0]);
                            String errMsg = String.format(msg,( profitcenter_org_row.get(profitcenter_org_id)==null?0:profitcenter_org_row.get(profitcenter_org_id)) + 1, number,costNumber);
                            error_other.putIfAbsent(headId,new HashSet<>());
                            error_other.get(headId).add(errMsg);
                        }

                        if("A".equals(curType) && accountrange_enable){
                            msg = ResManager.loadKDString("第%1$d行，货主同时还属于成本账簿“%2$s”，且账簿类别都是“%3$s”。",
                                    "CostAccountTypeValidator_3", "fi-cal-opplugin",
                                    new Object[0]);
                            String errMsg = String.format(msg,( profitcenter_org_row.get(profitcenter_org_id)==null?0:profitcenter_org_row.get(profitcenter_org_id)) + 1, costNumber, id_booktype_number.get(headId));
                            error_other.putIfAbsent(headId,new HashSet<>());
                            error_other.get(headId).add(errMsg);
                        }
                    }
                }
            }

        }
        //报错
        if(error.isEmpty() && error_other.isEmpty()) {
            // Only when neither map holds a message is the key "<userId>_costaccount_new_bar"
            // removed from the "cal" app cache. If any error exists, the key is left in place.
            long currUserId = RequestContext.get().getCurrUserId();
            String addKey = currUserId + "_costaccount_new_bar";
            AppCache.get("cal").remove(addKey);
        }else{
            // Messages are attached only for ids recorded in costaccountid_rownum, and always to
            // the entity at the first index stored for that id.
            for(Map.Entry<Long,Set<String>> error_entry :error.entrySet()){
                Long costaccountid = error_entry.getKey();
                Set<String> error_msg = error_entry.getValue();
                if(!error_msg.isEmpty() && costaccountid_rownum.get(costaccountid) != null){
                    for(String errMsg:error_msg){
                        this.addErrorMessage(dataEntities[costaccountid_rownum.get(costaccountid)],errMsg);
                    }
                }
            }

            for(Map.Entry<Long,Set<String>> error_other_entry :error_other.entrySet()){
                Long costaccountid = error_other_entry.getKey();
                Set<String> error_other_msg = error_other_entry.getValue();
                if(!error_other_msg.isEmpty() && costaccountid_rownum.get(costaccountid) != null){
                    for(String errMsg:error_other_msg){
                        this.addErrorMessage(dataEntities[costaccountid_rownum.get(costaccountid)],errMsg);
                    }
                }
            }
        }

    }
}
