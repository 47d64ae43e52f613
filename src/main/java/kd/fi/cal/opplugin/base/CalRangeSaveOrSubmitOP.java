/*
 * Before a batch of accounting ranges is saved or submitted, the code aligns each range's
 * accounting dimension with its cost account's type. Ranges whose cost account has type "C" must
 * point to a dimension that includes profitcenter, and other ranges to one without it.
 * beginOperationTransaction groups the ranges and loads every enabled dimension keyed by its
 * sorted text. It then reuses a match, or inserts a copy with ",profitcenter" appended and links
 * ranges to that copy by their source text. The string helpers add or remove the profitcenter
 * entry and sort comma lists so texts compare equal, and a missing target fails the whole batch.
 */
package kd.fi.cal.opplugin.base;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.opplugin.validator.CalRangeDuplicateValidator;
import kd.fi.cal.opplugin.validator.CalRangeWarehouseValidator;

/**
 * @prodef 核算范围保存提插件
 */
public class CalRangeSaveOrSubmitOP extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CalRangeSaveOrSubmitOP.class);
    @Override
    public void onPreparePropertys( PreparePropertysEventArgs e) {
        // Every field of the range entity is requested rather than a chosen subset.
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType("cal_bd_calrange");
        e.getFieldKeys().addAll(bizEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators( AddValidatorsEventArgs e ) {
        // An import is recognised only by the presence of the importtype option variable; its
        // value is never read.
        Map<String,String> map = this.getOption().getVariables();
        boolean importFlag = false;
        if(map != null && map.containsKey("importtype")){
            importFlag = true;
        }
        //保存不校验
        String key = (String)operateMeta.get("type");
        // The warehouse validator runs on every operation type; the duplicate validator is added
        // for submit and other types, and for save only when the save comes from an import.
        e.addValidator(new CalRangeWarehouseValidator());
        if("save".equals(key) && !importFlag){
            return;
        }
        e.addValidator(new CalRangeDuplicateValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        try {
            // These two sets are only tested for emptiness, to decide whether the enabled
            // dimensions must be loaded at all.
            Set<Long> profitcenter_costaccountIds = new HashSet<>();
            Set<Long> non_profitcenter_costaccountIds = new HashSet<>();
            // 原始核算范围和其需要关联的维度
            // 提交到数据的本身核算维度里面有侧面，则需要添加个利润中心
            Map<Long,String> calrangeid_caldimensionWithProfitCenter = new HashMap<>();
            // 原始核算范围和所其关联的数据库里面的范围
            Map<Long,Long> calrangeid_caldimensionid = new HashMap<>();
            // 提交到数据的核算范围如果有利润中心，则需要自动排除这个利润中心
            Map<Long,String> calrangeid_caldimensionWithoutProfitCenter = new HashMap<>();
            // 待排除核算范围字符串和其关联核算范围
            Map<String,List<DynamicObject>> caldimensionstr_calrangedynamic = new HashMap<>();
            // 核算范围和核算范围实体
            Map<Long,DynamicObject> calrangeid_dynamic = new HashMap<>();
            // Set when a needed dimension cannot be found or linked; it is checked once after both
            // passes, so every range is examined before the batch is rejected.
            boolean lackOfProfitCenter = false;
            // The preset dimension numbered HSWD05-SYS serves as the source dimension for a "C"
            // range with no dimension; if no such row exists, that range gets no source id and no
            // copy can be made for it.
            DynamicObject profitcenter_preset = QueryServiceHelper.queryOne("cal_bd_caldimension", "id",
                    new QFilter[]{new QFilter("number", "=", "HSWD05-SYS")});
            DynamicObject[] dynamicObjects = e.getDataEntities();
            for (DynamicObject dynamicObject : dynamicObjects) {
                // 原始核算成本
                DynamicObject costaccount = dynamicObject.getDynamicObject("costaccount");
                // 原始核算范围
                DynamicObject caldimension = dynamicObject.getDynamicObject("caldimension");
                // Ranges without a cost account are skipped entirely: they are neither grouped nor
                // adjusted.
                if (costaccount != null){
                    String accountcosttype = costaccount.getString("accountcosttype");
                    // Example: a "C" range whose dimension text is "warehouse,material" gets the
                    // target "material,profitcenter,warehouse"; with no dimension at all the
                    // target is just "profitcenter".
                    if (!StringUtils.isEmpty(accountcosttype) &&  "C".equals(accountcosttype)){
                        profitcenter_costaccountIds.add(costaccount.getLong("id"));
                        if(caldimension != null && caldimension.containsProperty("caldimension")){
                            String caldimensionStr = caldimension.getString("caldimension");
                            calrangeid_caldimensionWithProfitCenter.put(dynamicObject.getLong("id"),getDictionOrderStr(addProfitCenter(caldimensionStr,"profitcenter")));
                            calrangeid_caldimensionid.put(dynamicObject.getLong("id"),caldimension.getLong("id"));
                        } else {
                            calrangeid_caldimensionWithProfitCenter.put(dynamicObject.getLong("id"),"profitcenter");
                            if (profitcenter_preset != null){
                                calrangeid_caldimensionid.put(dynamicObject.getLong("id"),profitcenter_preset.getLong("id"));
                            }
                        }
                    } else {
                        non_profitcenter_costaccountIds.add(costaccount.getLong("id"));
                        if(caldimension != null && caldimension.containsProperty("caldimension")){
                            String caldimensionStr = caldimension.getString("caldimension");
                            // For other account types, a text that is exactly profitcenter would
                            // be empty after removal, so the range's dimension is cleared instead
                            // of looked up; any other text gets a target with profitcenter removed
                            // and sorted, e.g. "profitcenter,material" becomes "material".
                            if (caldimensionStr.contains("profitcenter")){
                                if ("profitcenter".equals(caldimensionStr)){
                                    // 这种情况直接清理这个核算范围是无意义的这里采用赋值为空的情况
                                    dynamicObject.set("caldimension",0);
                                    dynamicObject.set("caldimension_id",0);
                                } else {
                                    calrangeid_caldimensionWithoutProfitCenter.put(dynamicObject.getLong("id"),getDictionOrderStr(removeProfitCenter(caldimensionStr,"profitcenter")));
                                }
                            }
                        }
                    }

                    // 创建核算维度实体
                    String caldimensionStr = caldimension == null ? "" : caldimension.getString("caldimension");
                    // Ranges are grouped by the raw, unsorted text of their current dimension,
                    // with "" for none; the linking step after the insert looks them up by this
                    // exact text, so this key must not be normalised.
                    if (!caldimensionstr_calrangedynamic.containsKey(caldimensionStr)){
                        caldimensionstr_calrangedynamic.put(caldimensionStr,new ArrayList<>());
                    }
                    caldimensionstr_calrangedynamic.get(caldimensionStr).add(dynamicObject);
                    calrangeid_dynamic.put(dynamicObject.getLong("id"),dynamicObject);
                }
            }

            Map<String,Long> caldimensionStr_id = new HashMap<>();
            Map<String,DynamicObject> caldimensionStr_dynamic = new HashMap<>();
            Map<Long,DynamicObject> caldimensionid_dynamic = new HashMap<>();

            // 排除核算范围跟增加核算范围
            // 全部成本核算项 全部启动了成本的项目都要进行利润中心维度数据的区分 例如45成本核算项+利润中心
            // 非成本核算项开始了成本启用了的利润中心之后并且还存在对应的范围需要将其利润中心去掉
            // 不管是不是开启了成本的都需要将利润中心排除
            if (!profitcenter_costaccountIds.isEmpty() || !non_profitcenter_costaccountIds.isEmpty()){
                // All enabled dimensions are loaded once and indexed by sorted text, so texts
                // listing the same entries in another order still match; if two rows share a
                // sorted text, the one read last wins.
                DynamicObject[] rows = BusinessDataServiceHelper.load("cal_bd_caldimension",
                        "id,name,displayname,number,caldimension,enable,ispreset",new QFilter[]{
                                new QFilter("enable", "=", true),
                        });
                if (rows != null){
                    for (DynamicObject calDimension : rows){
                        caldimensionStr_id.put(getDictionOrderStr(calDimension.getString("caldimension")),calDimension.getLong("id"));
                        caldimensionStr_dynamic.put(getDictionOrderStr(calDimension.getString("caldimension")),calDimension);
                        caldimensionid_dynamic.put(calDimension.getLong("id"),calDimension);
                    }
                }
            }

            List<DynamicObject> insert = new ArrayList<>();
            // Source dimension texts that already have a new row in this batch; the ranges are linked
            // to it below by that text.
            Set<String> insertedCaldimensionStrs = new HashSet<>();
            // First pass, "C" ranges: an enabled dimension with the target text is assigned unless
            // the range already points to it; otherwise a copy of the range's source dimension is
            // prepared for insertion.
            for (Map.Entry<Long,String> entry : calrangeid_caldimensionWithProfitCenter.entrySet()){
                Long calrangeid = entry.getKey();
                // 得到要提交的核算范围核心实体
                DynamicObject cur = calrangeid_dynamic.get(calrangeid);
                // 得到本来提交过来的核算维度数据
                String submit_caldimension = entry.getValue();
                if (caldimensionStr_id.containsKey(submit_caldimension)){
                    Long caldimensionid_origin = cur.getDynamicObject("caldimension") == null ? null :cur.getDynamicObject("caldimension").getLong("id");
                    if (caldimensionid_origin != null && caldimensionid_origin.compareTo(caldimensionStr_id.get(submit_caldimension)) == 0){
                        continue;
                    }
                    // 这里应该是库里面有这个字符串 而且其核算维度id不是这个核算维度 则要将这个核算维度设置为对的 数据库
                    cur.set("caldimension",caldimensionStr_dynamic.get(submit_caldimension));
                } else {
                    // 在数据库里面没有找到这条数据的话 则需要新复制一条然后插入
                    DynamicObject insertRow = BusinessDataServiceHelper.newDynamicObject("cal_bd_caldimension");
                    // No row is inserted when the source id is unknown or is not among the enabled
                    // dimensions. The range then keeps its current dimension without any error. Nor is
                    // one inserted when another range of this batch already added it for the same text.
                    Long caldimensionid = calrangeid_caldimensionid.get(calrangeid);
                    if (caldimensionid != null) {
                        // 得到数据库维度数据
                        DynamicObject dynamicObject = caldimensionid_dynamic.get(caldimensionid);
                        if (dynamicObject != null && insertedCaldimensionStrs.add(dynamicObject.getString("caldimension"))) {
                            // The copy keeps the source text and adds ",profitcenter" at its end,
                            // takes the source number with a "-P" suffix and records the source id
                            // as masterid. Example: source number D01 with text
                            // "material,warehouse" gives number D01-P and text
                            // "material,warehouse,profitcenter".
                            insertRow.set("number", dynamicObject.getString("number")+"-P");
                            insertRow.set("name",String.format(ResManager.loadKDString("%1$s+利润中心", "CalRangePlugin_4", "fi-cal-opplugin",new Object[0]),dynamicObject.getString("name")));
                            insertRow.set("displayname",String.format(ResManager.loadKDString("%1$s+利润中心", "CalRangePlugin_4", "fi-cal-opplugin",new Object[0]),dynamicObject.getString("displayname")));
                            insertRow.set("ispreset",true);
                            String old_caldimension = dynamicObject.getString("caldimension");
                            // A source with empty text leaves the copy's dimension text unset;
                            // such a copy is still saved, but the linking step below skips it.
                            if (!StringUtils.isEmpty(old_caldimension)){
                                insertRow.set("caldimension",old_caldimension+",profitcenter");
                            }
                            insertRow.set("enable","1");
                            insertRow.set("status","C");
                            insertRow.set("masterid",dynamicObject.getLong("id"));
                            // 加入待插入的集合里面去。
                            insert.add(insertRow);
                        }
                    }
                }
            }

            if (!insert.isEmpty()){
                // New dimensions are saved in batches of at most 1000 before any range is pointed
                // at them.
                List<List<DynamicObject>> partition = Lists.partition(insert, 1000);
                for (List<DynamicObject> batch : partition){
                    SaveServiceHelper.save(batch.toArray( new DynamicObject[0]));
                }

                for (DynamicObject dynamicObject : insert){
                    String newCalDimensionStr = dynamicObject.getString("caldimension");
                    if (StringUtils.isEmpty(newCalDimensionStr)){
                        continue;
                    }
                    // Stripping profitcenter from the new text recovers the source text that keys
                    // the range groups, e.g. "material,warehouse,profitcenter" gives back
                    // "material,warehouse"; a copy whose ranges cannot be found this way fails the
                    // batch below.
                    String oldCalDimensionStr = removeProfitCenter(newCalDimensionStr,"profitcenter");
                    if (StringUtils.isEmpty(oldCalDimensionStr)){
                        continue;
                    }
                    List<DynamicObject> calRangeList = caldimensionstr_calrangedynamic.get(oldCalDimensionStr);
                    if (calRangeList != null && !calRangeList.isEmpty()){
                        for (DynamicObject calRange : calRangeList){
                            // Only ranges of "C" accounts take the dimension with profitcenter.
                            if (calRange != null && "C".equals(calRange.getDynamicObject("costaccount").getString("accountcosttype"))){
                                calRange.set("caldimension",dynamicObject);
                            }
                        }
                    } else {
                        lackOfProfitCenter = true;
                        continue;
                    }
                }
            }

            // Second pass, ranges of other account types: their profitcenter-free target must
            // already exist among the enabled dimensions, since nothing is inserted for them, and
            // a missing one marks the batch as failed.
            for (Map.Entry<Long,String> entry : calrangeid_caldimensionWithoutProfitCenter.entrySet()){
                Long calrangeid = entry.getKey();
                // 得到要提交的核算范围核心实体
                DynamicObject cur = calrangeid_dynamic.get(calrangeid);
                // 得到本来提交过来的核算维度数据
                String submit_caldimension = entry.getValue();
                if (caldimensionStr_id.containsKey(submit_caldimension)) {
                    Long caldimensionid_origin = cur.getDynamicObject("caldimension") == null ? null: cur.getDynamicObject("caldimension").getLong("id");
                    if (caldimensionid_origin != null && caldimensionid_origin.compareTo(caldimensionStr_id.get(submit_caldimension)) == 0){
                        continue;
                    }
                    // 这里应该是库里面有这个字符串 而且其核算维度id不是这个核算维度 则要将这个核算维度设置为对的 数据库
                    cur.set("caldimension",caldimensionStr_dynamic.get(submit_caldimension));
                } else {
                    // 对应的核算范围数据需要将其核算维度去掉利润中心的话在维度表里面就找不到 然后就是其他地方有占用了利润中心核算范围的情况所以这里需要报错
                    lackOfProfitCenter = true;
                    continue;
                }
            }

            // The inherited begin-transaction step runs only when no target was missing.
            if (lackOfProfitCenter){
                throw new KDBizException(ResManager.loadKDString("修改核算范围过程中数据变动，请刷新页面重新操作。", "CalRangePlugin_2", "fi-cal-opplugin",new Object[0]));
            }
            super.beginOperationTransaction(e);
        } catch (KDBizException ex){
            throw ex;
        } catch (Throwable ex){
            logger.info("calrange-saveorsubmit-error : ",ex);
            throw new KDBizException(ResManager.loadKDString("核算范围保存（提交）失败，请联系管理员。", "CalRangePlugin_1", "fi-cal-opplugin",new Object[0]));
        }
    }

    /**
     * Normalises a comma list so that texts with the same entries compare equal: empty entries are
     * dropped, duplicates merged and entries sorted in natural string order. Null or empty input
     * is returned as is. Example: "warehouse,,material,warehouse" gives "material,warehouse".
     */
    public String getDictionOrderStr(String value){

        if (StringUtils.isEmpty(value)){
            return value;
        }
        TreeSet<String> treeSet = new TreeSet<>();
        String[] split = value.split(",");
        for (String s : split){
            if (StringUtils.isEmpty(s)){
                continue;
            }
            treeSet.add(s);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : treeSet){
            sb.append(s).append(",");
        }
        String cur = sb.toString();
        if (cur.endsWith(",")){
            cur = cur.substring(0,cur.length() - 1);
        }
        return cur;
    }


    /**
     * Drops every entry equal to remove and every empty entry, keeping the order of the rest; the
     * result is not sorted. Example: "material,profitcenter,warehouse" gives "material,warehouse",
     * and "profitcenter" alone gives "". The text must not be null.
     */
    public String removeProfitCenter(String text,String remove){
        StringBuilder sb = new StringBuilder();
        String[] strs = text.split(",");
        List<String> list = Arrays.stream(strs).filter(s -> !StringUtils.isEmpty(s) && !remove.equals(s)).collect(Collectors.toList());
        for (int i=0;i<list.size();i++){
            if (StringUtils.isEmpty(list.get(i))){
                continue;
            }
            sb.append(list.get(i));
            if (i < list.size() - 1){
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Appends add as a new last entry unless some entry already equals it exactly, in which case
     * the text is returned unchanged. An empty text gives ",profitcenter", whose empty first entry
     * getDictionOrderStr then drops. The text must not be null.
     */
    public String addProfitCenter(String text,String add){
        boolean alreadyAdd = false;
        String[] strs = text.split(",");
        for (int i=0;i<strs.length;i++){
            if (!StringUtils.isEmpty(strs[i]) && add.equals(strs[i])){
                alreadyAdd = true;
                break;
            }
        }
        return alreadyAdd ? text : (text+","+add);
    }
}
