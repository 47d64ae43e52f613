/*
 * Before a material accounting-dimension record is saved or submitted, each entry's accounting
 * dimension is repointed. For an entry whose dimension carries a caldimension string, the new
 * dimension includes "profitcenter" when the record's accounting org has profit centers enabled,
 * and leaves it out otherwise. Entries are first grouped by the comma-sorted target string, then
 * by record id and entry id. Each string is then matched against every enabled cal_bd_caldimension
 * row. A string with profit center and no match gets a new dimension row, which is saved in
 * batches and then assigned. A string without profit center and no match, or any group left
 * unresolved, fails the whole operation with a KDBizException. The three public string helpers
 * build and normalize the strings used as keys.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.mservice.ProfitCenterServiceImpl;

/**
 * 物料核算维度保存提交操作插件
 *
 */
public class MaterialDimensionSaveOrSubmitOP extends AccountTypeSaveOrSubmitOP {

    /**
     * Used only in the catch block, which logs any failure before it is replaced by a generic
     * business error.
     */
    private static final Log logger = LogFactory.getLog(MaterialDimensionSaveOrSubmitOP.class);

    /**
     * Superclass hook: the path of the entry dimension field this entity uses.
     */
    @Override
    public String getMainKey() {
        return "entry.caldimension";
    }

    /**
     * Superclass hook: the entity this plugin serves.
     */
    @Override
    public String getMainEntityName() {
        return "cal_bd_materialdimension";
    }

    /**
     * Runs inside the operation transaction, so any exception thrown here stops the save or submit
     * of the whole batch.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The superclass processing runs before any entry is grouped or repointed.
        super.beginOperationTransaction(e);
        try {
            // Sorted dimension string with profit center -> material dimension id -> ids of the
            // entries that must point at a dimension with that string.
            Map<String, Map<Long, Set<Long>>> caldimensionWithProfitCenter_materialDimensionIdEntryId = new HashMap<>();
            // Material dimension id -> the entity being saved, so entries can be found again by id
            // in the later passes; 32 is only the initial capacity.
            Map<Long, DynamicObject> materialDimensionId_dynamicObject = new HashMap<>(32);
            // Same shape as the first map, used for orgs without profit centers and keyed by the
            // string with profitcenter removed.
            Map<String, Map<Long, Set<Long>>> caldimensionWithOutProfitCenter_materialDimensionIdEntryId = new HashMap<>();
            // Set whenever a group cannot be resolved; it is checked only after all groups are
            // processed, and then raises one error.
            boolean lackOfProfitCenter = false;
            // Asked, with the record's org id, whether profit-center accounting is on, once for
            // each entry that has a dimension string.
            ProfitCenterServiceImpl profitCenterService = new ProfitCenterServiceImpl();
            DynamicObject[] dynamicObjects = e.getDataEntities();
            for (DynamicObject dynamicObject : dynamicObjects) {
                // May be null; a null org takes the same branch as an org without profit centers.
                DynamicObject calorg = dynamicObject.getDynamicObject("calorg");
                for (DynamicObject entry : dynamicObject.getDynamicObjectCollection("entry")) {
                    DynamicObject caldimension = entry.getDynamicObject("caldimension");
                    // Entries with no dimension selected are left untouched and are not grouped.
                    if (caldimension == null) {
                        continue;
                    }
                    // 分录的核算维度包含维度字段时处理
                    if (caldimension.containsProperty("caldimension")) {
                        // Example: with profit centers, entry string "material,lot" gives key
                        // "lot,material,profitcenter"; without them, "profitcenter,material" gives
                        // key "material".
                        if (calorg != null && profitCenterService.enableCalProfitCenter(calorg.getLong("id"))) {
                            // 启用利润中心，需要加上利润中心维度
                            String caldimensionWithProfitCenter = getDictionOrderStr(addProfitCenter(caldimension.getString("caldimension"), "profitcenter"));
                            if (!caldimensionWithProfitCenter_materialDimensionIdEntryId.containsKey(caldimensionWithProfitCenter)) {
                                caldimensionWithProfitCenter_materialDimensionIdEntryId.put(caldimensionWithProfitCenter, new HashMap<>());
                            }
                            Map<Long, Set<Long>> materialDimensionId_entryId = caldimensionWithProfitCenter_materialDimensionIdEntryId.get(caldimensionWithProfitCenter);
                            if (!materialDimensionId_entryId.containsKey(dynamicObject.getLong("id"))) {
                                materialDimensionId_entryId.put(dynamicObject.getLong("id"), new HashSet<>());
                            }
                            materialDimensionId_entryId.get(dynamicObject.getLong("id")).add(entry.getLong("id"));
                        } else {
                            // 不启用，去除利润中心维度
                            String caldimensionWithOutProfitCenter = getDictionOrderStr(removeProfitCenter(caldimension.getString("caldimension"), "profitcenter"));
                            // A dimension made only of profitcenter leaves nothing once that part
                            // is removed, so the entry cannot be mapped and the operation is
                            // flagged to fail.
                            if (StringUtils.isEmpty(caldimensionWithOutProfitCenter)) {
                                lackOfProfitCenter = true;
                                continue;
                            }
                            if (!caldimensionWithOutProfitCenter_materialDimensionIdEntryId.containsKey(caldimensionWithOutProfitCenter)) {
                                caldimensionWithOutProfitCenter_materialDimensionIdEntryId.put(caldimensionWithOutProfitCenter, new HashMap<>());
                            }
                            Map<Long, Set<Long>> materialDimensionId_entryId = caldimensionWithOutProfitCenter_materialDimensionIdEntryId.get(caldimensionWithOutProfitCenter);
                            if (!materialDimensionId_entryId.containsKey(dynamicObject.getLong("id"))) {
                                materialDimensionId_entryId.put(dynamicObject.getLong("id"), new HashSet<>());
                            }
                            materialDimensionId_entryId.get(dynamicObject.getLong("id")).add(entry.getLong("id"));
                        }
                    }
                }
                // 记录下所有的物料核算维度
                materialDimensionId_dynamicObject.put(dynamicObject.getLong("id"), dynamicObject);
            }
            // 批量新增
            List<DynamicObject> insert = new ArrayList<>();
            // key核算维度字符串（字典序）、value核算维度id
            Map<String, Long> caldimensionStr_id = new HashMap<>();
            // Same index, mapping the sorted string to the row itself; if two enabled rows sort to
            // the same string, the one loaded later wins in both maps.
            Map<String, DynamicObject> caldimensionStr_dynamic = new HashMap<>();
            // Id -> row, used to find the source row when a profit-center variant must be created.
            Map<Long, DynamicObject> caldimensionid_dynamic = new HashMap<>();
            // The database is queried only when at least one entry was grouped.
            if (!caldimensionWithProfitCenter_materialDimensionIdEntryId.isEmpty() || !caldimensionWithOutProfitCenter_materialDimensionIdEntryId.isEmpty()) {
                // Only enabled dimensions are candidates for matching or serve as sources for a
                // new variant.
                DynamicObject[] rows = BusinessDataServiceHelper.load("cal_bd_caldimension", "id,name,number,caldimension,enable,ispreset",
                        new QFilter[] {new QFilter("enable", "=", true)});
                if (rows != null) {
                    for (DynamicObject calDimension : rows) {
                        // Row strings are normalized the same way as the group keys, so a row
                        // holding "b,a" matches the group key "a,b".
                        caldimensionStr_id.put(getDictionOrderStr(calDimension.getString("caldimension")), calDimension.getLong("id"));
                        caldimensionStr_dynamic.put(getDictionOrderStr(calDimension.getString("caldimension")), calDimension);
                        caldimensionid_dynamic.put(calDimension.getLong("id"), calDimension);
                    }
                }
            }
            // 处理含利润中心的情况
            for (Map.Entry<String, Map<Long, Set<Long>>> entry : caldimensionWithProfitCenter_materialDimensionIdEntryId.entrySet()) {
                String caldimensionWithProfitCenter = entry.getKey();
                Map<Long, Set<Long>> materialDimensionId_entryId = entry.getValue();
                // Existing match: every selected entry is pointed at the matching row unless it
                // already references it.
                if (caldimensionStr_id.containsKey(caldimensionWithProfitCenter)) {
                    // 该含利润中心的核算维度已经存在，替换为这个
                    for (Map.Entry<Long, Set<Long>> entrySet : materialDimensionId_entryId.entrySet()) {
                        Long materialDimensionId = entrySet.getKey();
                        Set<Long> selectedEntryIds = materialDimensionId_entryId.get(materialDimensionId);
                        // Records and entries are looked up again by id, so only entries recorded
                        // in this group are touched.
                        DynamicObject cur = materialDimensionId_dynamicObject.get(materialDimensionId);
                        if (cur == null) {
                            continue;
                        }
                        DynamicObjectCollection entrys = cur.getDynamicObjectCollection("entry");
                        if (entrys == null) {
                            continue;
                        }
                        for (DynamicObject entryDynamic : entrys) {
                            long entryId = entryDynamic.getLong("id");
                            if (!selectedEntryIds.contains(entryId)) {
                                continue;
                            }
                            DynamicObject caldimension = entryDynamic.getDynamicObject("caldimension");
                            // The Long from the map is unboxed, so the ids are compared by value.
                            if (caldimension == null || caldimension.getLong("id") != caldimensionStr_id.get(caldimensionWithProfitCenter)) {
                                entryDynamic.set("caldimension", caldimensionStr_dynamic.get(caldimensionWithProfitCenter));
                            }
                        }
                    }
                } else {
                    // +利润中心，需要增加维度
                    DynamicObject insertRow = BusinessDataServiceHelper.newDynamicObject("cal_bd_caldimension");
                    // No match: one new row is built for the whole string and filled from each
                    // selected entry's current dimension, so when several entries qualify, the
                    // last one's values remain.
                    for (Map.Entry<Long, Set<Long>> entrySet : materialDimensionId_entryId.entrySet()) {
                        Long materialDimensionId = entrySet.getKey();
                        Set<Long> selectedEntryIds = materialDimensionId_entryId.get(materialDimensionId);
                        DynamicObject cur = materialDimensionId_dynamicObject.get(materialDimensionId);
                        if (cur == null) {
                            continue;
                        }
                        DynamicObjectCollection entrys = cur.getDynamicObjectCollection("entry");
                        if (entrys == null) {
                            continue;
                        }
                        for (DynamicObject entryDynamic : entrys) {
                            long entryId = entryDynamic.getLong("id");
                            if (!selectedEntryIds.contains(entryId)) {
                                continue;
                            }
                            DynamicObject caldimension = entryDynamic.getDynamicObject("caldimension");
                            Long caldimensionid = caldimension == null ? null : caldimension.getLong("id");
                            // If the entry's current dimension is not among the enabled rows
                            // loaded above, no row is built from it; when no entry of the string
                            // builds one, the save fails below.
                            if (caldimensionid != null) {
                                DynamicObject dynamicObject = caldimensionid_dynamic.get(caldimensionid);
                                if (dynamicObject != null) {
                                    // Example: a source numbered "D01" gives the number "D01-P";
                                    // name and display name come from the localized "%1$s+利润中心"
                                    // pattern filled with the source name.
                                    insertRow.set("number", dynamicObject.getString("number") + "-P");
                                    insertRow.set("name", String.format(ResManager.loadKDString("%1$s+利润中心", "CalRangePlugin_4", "fi-cal-opplugin"), dynamicObject.getString("name")));
                                    insertRow.set("displayname", String.format(ResManager.loadKDString("%1$s+利润中心", "CalRangePlugin_4", "fi-cal-opplugin"), dynamicObject.getString("name")));
                                    insertRow.set("ispreset", true);
                                    String old_caldimension = dynamicObject.getString("caldimension");
                                    // An empty source string leaves caldimension unset; such a row
                                    // is skipped when entries are reassigned after saving.
                                    if (!StringUtils.isEmpty(old_caldimension)) {
                                        insertRow.set("caldimension", old_caldimension + ",profitcenter");
                                    }
                                    // New rows are saved enabled with status C, and masterid
                                    // records the id of the source dimension.
                                    insertRow.set("enable", "1");
                                    insertRow.set("status", "C");
                                    insertRow.set("masterid", dynamicObject.getLong("id"));
                                    // One row per dimension string, however many entries need it.
                                    if (!insert.contains(insertRow)) {
                                        insert.add(insertRow);
                                    }
                                }
                            }
                        }
                    }
                    // No entry of this string had an enabled source dimension, so none is resolved.
                    if (!insert.contains(insertRow)) {
                        lackOfProfitCenter = true;
                    }
                }
            }
            if (!insert.isEmpty()) {
                // 新增
                List<List<DynamicObject>> partition = Lists.partition(insert, 1000);
                for (List<DynamicObject> batch : partition) {
                    SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
                }
                // 替换为新增后的
                for (DynamicObject dynamicObject : insert) {
                    // The saved row's string is normalized again to find its group; the source
                    // string plus ",profitcenter" sorts to the group key when the source row still
                    // holds the string the entry was grouped by.
                    String calDimensionWithCostCenter = getDictionOrderStr(dynamicObject.getString("caldimension"));
                    if (StringUtils.isEmpty(calDimensionWithCostCenter)) {
                        continue;
                    }
                    // If the saved row sorts to a key under which no entry was grouped, the
                    // operation is flagged to fail.
                    Map<Long, Set<Long>> materialDimensId_entryId = caldimensionWithProfitCenter_materialDimensionIdEntryId.get(calDimensionWithCostCenter);
                    if (materialDimensId_entryId == null || materialDimensId_entryId.isEmpty()) {
                        lackOfProfitCenter = true;
                        continue;
                    }
                    for (Map.Entry<Long, Set<Long>> entrySet : materialDimensId_entryId.entrySet()) {
                        Long materialDimensionId = entrySet.getKey();
                        DynamicObject materialDimension = materialDimensionId_dynamicObject.get(materialDimensionId);
                        DynamicObjectCollection entrys = materialDimension.getDynamicObjectCollection("entry");
                        for (DynamicObject entryDynamic : entrys) {
                            Set<Long> selectedEntryIds = materialDimensId_entryId.get(materialDimensionId);
                            long entryId = entryDynamic.getLong("id");
                            if (!selectedEntryIds.contains(entryId)) {
                                continue;
                            }
                            // Entries now reference the row just saved, replacing the source
                            // dimension they held before.
                            entryDynamic.set("caldimension", dynamicObject);
                        }
                    }
                }
            }
            // 处理不含利润中心的情况
            for (Map.Entry<String, Map<Long, Set<Long>>> entry : caldimensionWithOutProfitCenter_materialDimensionIdEntryId.entrySet()) {
                String calDimensionWithOutProfitCenter = entry.getKey();
                Map<Long, Set<Long>> materialDimensionId_entryId = entry.getValue();
                // Nothing is created without profit center: a matching enabled row must already
                // exist.
                if (caldimensionStr_id.containsKey(calDimensionWithOutProfitCenter)) {
                    // 去除利润中心后的核算维度存在，更新为这个
                    for (Map.Entry<Long, Set<Long>> entrySet : materialDimensionId_entryId.entrySet()) {
                        Long materialDimensionId = entrySet.getKey();
                        Set<Long> selectedEntryIds = materialDimensionId_entryId.get(materialDimensionId);
                        DynamicObject cur = materialDimensionId_dynamicObject.get(materialDimensionId);
                        if (cur == null) {
                            continue;
                        }
                        DynamicObjectCollection entrys = cur.getDynamicObjectCollection("entry");
                        if (entrys == null) {
                            continue;
                        }
                        for (DynamicObject entryDynamic : entrys) {
                            long entryId = entryDynamic.getLong("id");
                            if (!selectedEntryIds.contains(entryId)) {
                                continue;
                            }
                            DynamicObject caldimension = entryDynamic.getDynamicObject("caldimension");
                            if (caldimension == null || caldimension.getLong("id") != caldimensionStr_id.get(calDimensionWithOutProfitCenter)) {
                                entryDynamic.set("caldimension", caldimensionStr_dynamic.get(calDimensionWithOutProfitCenter));
                            }
                        }
                    }
                } else {
                    // No enabled row has this string, so the operation is flagged to fail.
                    lackOfProfitCenter = true;
                }
            }
            // Raised only after every group has been processed; the catch below replaces this
            // message with the generic one.
            if (lackOfProfitCenter) {
                throw new KDBizException(ResManager.loadKDString("修改物料核算维度过程中变动，请重新操作。", "CalRangePlugin_3", "fi-cal-opplugin"));
            }
        } catch (Throwable ex) {
            // Any throwable, including the one raised just above, is logged with its stack trace
            // at info level and rethrown as a KDBizException with a generic failure message.
            logger.info("calmaterialdimension-saveorsubmit-error : ", ex);
            throw new KDBizException(ResManager.loadKDString("物料核算维度保存（提交）失败，请联系管理员。", "CalMaterialDimension_1", "fi-cal-opplugin"));
        }
    }

    /**
     * 字典序排序
     */
    public String getDictionOrderStr(String str) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        // TreeSet sorts in natural String order and drops duplicates; for example,
        // "lot,,material,lot" becomes "lot,material".
        TreeSet<String> treeSet = new TreeSet<>();
        String[] split = str.split(",");
        for (String s : split) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            treeSet.add(s);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : treeSet) {
            sb.append(s).append(",");
        }
        String cur = sb.toString();
        // Strips the separator added after the last part; when every part was empty the builder
        // stays empty, and an empty string is returned.
        if (cur.endsWith(",")) {
            cur = cur.substring(0, cur.length() - 1);
        }
        return cur;
    }

    /**
     * 移除指定的维度（利润中心），其余维度保持原顺序
     */
    public String removeProfitCenter(String str, String remove) {
        // Example: "material,profitcenter,lot" becomes "material,lot", while "profitcenter" alone
        // becomes the empty string, which the caller treats as unresolvable.
        StringBuilder sb = new StringBuilder();
        String[] strs = str.split(",");
        // Empty parts are dropped along with the removed name, so a separator goes after every
        // kept element but the last.
        List<String> list =
                Arrays.stream(strs).filter(s -> !(StringUtils.isEmpty(s) || remove.equals(s))).collect(Collectors.toList());
        for (int i = 0; i < list.size(); i++) {
            if (!StringUtils.isEmpty(list.get(i))) {
                sb.append(list.get(i));
                if (i < list.size() - 1) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 指定的维度（利润中心）不存在时追加到末尾
     */
    public String addProfitCenter(String str, String add) {
        // Example: "material,lot" becomes "material,lot,profitcenter"; an empty string becomes
        // ",profitcenter", whose empty part getDictionOrderStr later drops.
        String[] strs = str.split(",");
        boolean alreadyAdd = false;
        for (int i = 0; i < strs.length; i++) {
            if (StringUtils.isEmpty(strs[i])) {
                continue;
            }
            // Only an exact part match counts, so a part such as "profitcenter2" does not stop the
            // append.
            if (add.equals(strs[i])) {
                alreadyAdd = true;
                break;
            }
        }
        // The input is returned as is when the name is present, so duplicate or empty parts remain
        // here and are removed only by getDictionOrderStr.
        return alreadyAdd ? str : str + "," + add;
    }
}
