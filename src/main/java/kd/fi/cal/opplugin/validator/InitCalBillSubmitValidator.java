/*
 * Checks on submit of opening cost bills that each entry's material has inventory info under the
 * entry's storage org, and that no two entries of one bill share the same balance-dimension
 * values. The inventory check can be turned off through the constructor flag. When it is on,
 * getStorageOrgMaterialsMap gathers the material ids per storage org across the batch and queries
 * bd_materialinventoryinfo once per org. getEntryDims picks the balance-dimension fields that sit
 * on the entry, and validate joins their values into a key per row.
 */
package kd.fi.cal.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 期初核算单提交校验：物料在库存组织下有库存信息（可由选项 notcheckmatinvinfo 跳过），分录核算维度不重复
 */
public class InitCalBillSubmitValidator extends AbstractValidator {

    /**
     * When this is true, validate never builds the inventory map, and only the duplicate-dimension
     * check runs.
     */
    private final boolean notCheckMatInvInfo;

    public InitCalBillSubmitValidator(boolean notCheckMatInvInfo) {
        this.notCheckMatInvInfo = notCheckMatInvInfo;
    }

    @Override
    public void validate() {
        // A null map tells the loop below that the inventory check is off.
        Map<Long, Set<Long>> storageOrgMaterialsMap = notCheckMatInvInfo ? null : getStorageOrgMaterialsMap();
        List<String> entryDims = getEntryDims();
        for (ExtendedDataEntity billInfo : getDataEntities()) {
            // Keys are kept per bill, so identical rows in different bills are not compared.
            Map<String, Integer> dimKeySeqMap = new HashMap<>(16);
            for (DynamicObject entry : billInfo.getDataEntity().getDynamicObjectCollection("entryentity")) {
                int seq = entry.getInt("seq");
                DynamicObject material = entry.getDynamicObject("material");
                if (storageOrgMaterialsMap != null && material != null) {
                    // The map holds, per storage org, only the materials the query found, so a
                    // material with no inventory info under that org fails the contains test.
                    Set<Long> materialIds = storageOrgMaterialsMap.get(entry.getLong("storageorgunit_id"));
                    if (materialIds == null || !materialIds.contains(material.getLong("id"))) {
                        String msg = ResManager.loadKDString("第%1$s行物料“%2$s”在库存组织下没有库存信息。", "InitCalBillSubmitValidator_0", "fi-cal-opplugin", new Object[0]);
                        addErrorMessage(billInfo, String.format(msg, seq, material.getString("number")));
                    }
                }
                // Each dimension value is appended with '#', using the primary key for reference
                // values. For example, dimensions material, warehouse and lot with values 5001,
                // 3001 and empty give "5001#3001#null#".
                StringBuilder dimKey = new StringBuilder();
                for (String dim : entryDims) {
                    Object value = entry.get(dim);
                    dimKey.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append('#');
                }
                // putIfAbsent keeps the first row's seq, so each later duplicate is reported
                // against the first row. For example, rows 1, 3 and 5 with equal keys give
                // messages for 3 against 1 and for 5 against 1.
                Integer sameSeq = dimKeySeqMap.putIfAbsent(dimKey.toString(), seq);
                if (sameSeq != null) {
                    String msg = ResManager.loadKDString("第%1$s行与第%2$s行的核算维度相同。", "InitCalBillSubmitValidator_1", "fi-cal-opplugin", new Object[0]);
                    addErrorMessage(billInfo, String.format(msg, seq, sameSeq));
                }
            }
        }
    }

    /**
     * 库存组织 -> 在该组织下有库存信息的物料
     */
    private Map<Long, Set<Long>> getStorageOrgMaterialsMap() {
        // The first pass groups the batch's material ids by storage org, so each org is queried
        // once.
        Map<Long, Set<Long>> storageOrgMaterialIdsMap = new HashMap<>(16);
        for (ExtendedDataEntity billInfo : getDataEntities()) {
            for (DynamicObject entry : billInfo.getDataEntity().getDynamicObjectCollection("entryentity")) {
                if (entry.getDynamicObject("material") != null) {
                    storageOrgMaterialIdsMap.computeIfAbsent(entry.getLong("storageorgunit_id"), k -> new HashSet<>(16))
                            .add(entry.getLong("material_id"));
                }
            }
        }
        Map<Long, Set<Long>> storageOrgMaterialsMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> orgMaterials : storageOrgMaterialIdsMap.entrySet()) {
            Set<Long> materialIds = new HashSet<>(16);
            // The org id is passed with the query, the filter limits rows to the collected
            // materials, and only masterid is selected.
            DynamicObjectCollection invInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo",
                    orgMaterials.getKey(), new QFilter("masterid", "in", orgMaterials.getValue()), "masterid");
            for (DynamicObject invInfo : invInfos) {
                materialIds.add(invInfo.getLong("masterid"));
            }
            // An org whose materials have no inventory info still gets an empty set, so all its
            // materials fail the check.
            storageOrgMaterialsMap.put(orgMaterials.getKey(), materialIds);
        }
        return storageOrgMaterialsMap;
    }

    /**
     * 期初核算单分录上的余额核算维度
     */
    private List<String> getEntryDims() {
        // Only dimension fields that resolve on cal_initbill and whose parent is an entry type are
        // kept. Header-level or unknown fields never take part in the duplicate key.
        MainEntityType initBillType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        List<String> entryDims = new ArrayList<>(16);
        for (String dim : CalBalanceModelHelper.getDimField()) {
            IDataEntityProperty prop = initBillType.findProperty(dim);
            if (prop != null && prop.getParent() instanceof EntryType) {
                entryDims.add(dim);
            }
        }
        return entryDims;
    }
}
