/*
 * Works out which accounting dimension fields may not be updated on bill entries, driven by
 * material inventory info records. getStorageOrgMaterialAndInvInfoMap reads each entry's storage
 * org and material and picks one inventory info id per org#material key. Its map is the input of
 * getSDBNoUpdateInfoMap, which loads the noupdatecalfields text of those records and keeps only
 * fields that sit on the named entry of the given bill entity. The instance holds no state between
 * the calls.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料存货信息中设置的不允许更新的核算维度
 */
public class MaterialNoUpdateFieldHelper {

    private static final String INV_INFO = "bd_materialinventoryinfo";

    /**
     * 库存组织#物料 -> 存货信息id（组织自建的存货信息优先于共享的）
     */
    public Map<String, Long> getStorageOrgMaterialAndInvInfoMap(DynamicObject[] bills) {
        Map<Long, Set<Long>> orgMaterialsMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                long storageOrgId = entry.getLong("storageorgunit_id");
                long materialId = entry.getLong("material_id");
                // Entries missing either id are skipped, and each org's materials are gathered
                // into one set so that each org needs a single base data query.
                if (storageOrgId != 0L && materialId != 0L) {
                    orgMaterialsMap.computeIfAbsent(storageOrgId, k -> new HashSet<>(16)).add(materialId);
                }
            }
        }
        Map<String, Long> unionKeyAndInvInfoId = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> orgMaterials : orgMaterialsMap.entrySet()) {
            Long storageOrgId = orgMaterials.getKey();
            Set<String> privateKeys = new HashSet<>(16);
            // One base data query per storage org; a material may come back with more than one
            // record, some created by this org and some not.
            for (DynamicObject invInfo : BaseDataServiceHelper.queryBaseData(INV_INFO, storageOrgId,
                    new QFilter("masterid", "in", orgMaterials.getValue()), "id,masterid,createorg")) {
                String key = storageOrgId + "#" + invInfo.getLong("masterid");
                boolean isPrivate = storageOrgId.longValue() == invInfo.getLong("createorg");
                // A record created by this org always overwrites the key and then blocks later
                // records from other orgs, which are written only until an own record is seen; for
                // example, for org 1 and material 9, rows (other 50, own 60, other 70) leave 60.
                if (isPrivate || !privateKeys.contains(key)) {
                    unionKeyAndInvInfoId.put(key, invInfo.getLong("id"));
                }
                if (isPrivate) {
                    privateKeys.add(key);
                }
            }
        }
        return unionKeyAndInvInfoId;
    }

    /**
     * 存货信息id -> 不允许更新的核算维度（只保留单据分录上存在的字段，逗号分隔）
     */
    public Map<Object, String> getSDBNoUpdateInfoMap(Map<String, Long> unionKeyAndInvInfoId, String entityNumber,
            String entryKey) {
        Map<Object, String> invInfoIdAndNoUpdateStr = new HashMap<>(16);
        // An empty map returns before the metadata lookup and the query.
        if (unionKeyAndInvInfoId.isEmpty()) {
            return invInfoIdAndNoUpdateStr;
        }
        MainEntityType billType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (DynamicObject invInfo : QueryServiceHelper.query(INV_INFO, "id,noupdatecalfields",
                new QFilter[] {new QFilter("id", "in", new HashSet<>(unionKeyAndInvInfoId.values()))})) {
            String fields = invInfo.getString("noupdatecalfields");
            if (fields == null || fields.isEmpty()) {
                continue;
            }
            StringBuilder noUpdateStr = new StringBuilder();
            // Each listed field is trimmed and kept only when the bill entity has it as a property
            // of the entry named entryKey, so header fields and fields of other entries drop out;
            // for example 'lot, project' where only lot is on that entry gives 'lot'.
            for (String field : fields.split(",")) {
                IDataEntityProperty property = billType.findProperty(field.trim());
                if (property != null && property.getParent() instanceof EntryType
                        && entryKey.equals(property.getParent().getName())) {
                    if (noUpdateStr.length() > 0) {
                        noUpdateStr.append(',');
                    }
                    noUpdateStr.append(field.trim());
                }
            }
            // Records whose fields all drop out get no key; keys are Long values, so a lookup with
            // an Integer or String id misses.
            if (noUpdateStr.length() > 0) {
                invInfoIdAndNoUpdateStr.put(invInfo.getLong("id"), noUpdateStr.toString());
            }
        }
        return invInfoIdAndNoUpdateStr;
    }
}
