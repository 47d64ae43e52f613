/*
 * Checks imported cost adjustment bills and attaches an error message to the bill for each entry
 * rule that is broken, so that failing bills are rejected. The single validate method works in two
 * passes. The first pass collects cost account, storage org, material and warehouse ids from all
 * bills. It then loads reference data in batches: accounting dimensions, cost-element flags, org
 * warehouses, enabled locations, material inventory strategies, inventory types and synced
 * sub-elements. The second pass walks each bill's entries and checks them against these lookup
 * maps, which are built once per call and shared by every bill. Most failures become messages, but
 * an unparsable auxiliary property value throws and stops the run.
 */
package kd.fi.cal.opplugin.validator;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.MustInputDimHelper;
import kd.fi.cal.common.helper.SCMHelper;

/**
 * Description: 成本调整单导入校验
 *
 */
public class CostAdjustBillImportValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The lookups below are built from every bill in the batch, so one bill's entries can
        // supply reference data that another bill's entries use.
        ExtendedDataEntity[] billInfos = this.getDataEntities();
        //所有核算要素组内维度
        Map<Long, Set<String>> accountDivideDimsMap = new HashMap<>(16);
        //物料
        Map<Long, Set<Long>> storMaterialsMap = new HashMap<>(16);
        //仓库
        Set<Long> warehouseIdSet = new HashSet<>(16);
        //成本核算体系
        Set<Long> accountIdSet = new HashSet<>(16);
        // First pass: only collects ids and reports empty bills. It does not check entries.
        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObject bill = billInfo.getDataEntity();
            Long costaccountId = bill.getLong("costaccount.id");
            // A null or zero id counts as no cost account. Such a bill adds nothing to the lookups
            // and is skipped here without a message.
            if (costaccountId == null || costaccountId.longValue() == 0L) {
                continue;
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys == null || entrys.isEmpty()) {
                //单据必须至少有一行单据体。
                this.addErrorMessage(billInfo, ResManager.loadKDString("单据必须至少有一行单据体。", "InitCalImportValidator_3", "fi-cal-opplugin", new Object[0]));
                // A bill with no entries gets an error and its cost account is not queried,
                // because the account is added only after this check.
                continue;
            }
            accountIdSet.add(costaccountId);
            for (DynamicObject dynamicObject : entrys) {
                Long storageorgunitId = dynamicObject.getLong("storageorgunit.id");
                Long warehouseId = dynamicObject.getLong("warehouse.id");
                Long materialId = dynamicObject.getLong("material.id");
                // An entry is collected only when org, warehouse and material are all set. For
                // example, an entry with org 100 and material 200 but no warehouse adds neither.
                // Unless another entry anywhere in the batch pairs org 100 with material 200 and a
                // warehouse, the second pass finds no inventory strategy for it and reports one as
                // missing.
                if (storageorgunitId != null && materialId != null && warehouseId != null) {
                    Set<Long> materials = storMaterialsMap.get(storageorgunitId);
                    if (materials == null) {
                        materials = new HashSet<>(16);
                        storMaterialsMap.put(storageorgunitId, materials);
                    }
                    materials.add(materialId);
                    warehouseIdSet.add(warehouseId);
                }
            }
        }
        // Replaces the empty map created above. It is keyed by cost account id and holds dimension
        // names; the second pass tests it for "warehouse" and "location".
        accountDivideDimsMap = MustInputDimHelper.getAccountDivideDims(accountIdSet);
        //核算体系是否按成本要素核算
        Map<Long, Boolean> calByCostElementMap = CostElementHelper.getCalByCostElementMap(accountIdSet);

        //库存组织对应的仓库
        Map<Long, Set<Long>> storageOrgWarehouseMap = new HashMap<>(16);
        // Warehouses are fetched with one call per distinct storage org. An org that returns none
        // gets no set, so every warehouse entered under it fails the ownership check later.
        for (Long storageOrgId : storMaterialsMap.keySet()) {
            Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(new Long[]{storageOrgId});
            if (warehouseIds != null && warehouseIds.length > 0) {
                Set<Long> set = new HashSet<>(16);
                for (Long id : warehouseIds) {
                    set.add(id);
                }
                storageOrgWarehouseMap.put(storageOrgId, set);
            }
        }

        //仓库对应的启用仓位取值范围
        QFilter warehouseFilter = new QFilter("id", "in", warehouseIdSet);
        // The filter keeps only enabled warehouses with status C that use locations. A warehouse
        // absent from the resulting map is therefore treated as having no locations.
        warehouseFilter.and("enable", "=", "1");
        warehouseFilter.and("status", "=", "C");
        warehouseFilter.and("isopenlocation", "=", Boolean.valueOf(true));

        Map<Long, Set<Long>> warehouseEnableLocationMap = new HashMap<>(16);
        // The query returns one row per location entry of a warehouse, and rows of the same
        // warehouse are merged into one set of location ids.
        DataSet warehouseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-warehous",
                "bd_warehouse", "id,entryentity.location", warehouseFilter.toArray(), null);
        try {
            for (Row row : warehouseDataSet) {
                Long warehouseId = row.getLong("id");
                Long locationId = row.getLong("entryentity.location");
                Set<Long> ids = warehouseEnableLocationMap.get(warehouseId);
                if (ids == null) {
                    ids = new HashSet<>(16);
                    warehouseEnableLocationMap.put(warehouseId, ids);
                }
                ids.add(locationId);
            }
        } finally {
            // Closing in finally releases the dataset even if reading a row throws.
            warehouseDataSet.close();
        }

        //是否启用批号，键={库存组织_物料ID}
        Map<String, Boolean> privateEnableLotMap = new HashMap<>(16);
        // Both lot maps use the key "orgId_materialId", for example "100_200". A strategy created
        // by the org itself goes to the private map and takes precedence over one shared from
        // another org when the entry is looked up.
        Map<String, Boolean> publiceEnableLotMap = new HashMap<>(16);

        // This map and enableAssistMap are keyed by material alone. When a material appears under
        // several orgs, the value from the last strategy row read is the one kept.
        Map<Long, Long> baseunitMap = new HashMap<>(16);

        //物料是否启用辅助属性
        Map<Long, Boolean> enableAssistMap = new HashMap<>(16);

        for (Map.Entry<Long, Set<Long>> entry : storMaterialsMap.entrySet()) {
            Long stoId = entry.getKey();
            Set<Long> matIds = entry.getValue();

            // One strategy query runs per storage org, limited to that org's collected material
            // master ids.
            QFilter qFilter = new QFilter("masterid", "in", matIds);
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo",
                    stoId, qFilter, "id,masterid,createorg,enablelot,baseunit,masterid.isuseauxpty");
            for (DynamicObject dynamicObject : stockMaterialInfos) {
                // masterid and createorg may arrive as a loaded object or as a raw id. Both are
                // reduced to the id, so the key and the org comparison use plain ids.
                Object material = dynamicObject.get("masterid");
                if (material instanceof DynamicObject) {
                    material = ((DynamicObject) material).get("id");
                }
                boolean enableAssist = dynamicObject.getBoolean("masterid.isuseauxpty");
                Object createOrg = dynamicObject.get("createorg");
                if (createOrg instanceof DynamicObject) {
                    createOrg = ((DynamicObject) createOrg).get("id");
                }
                String key = stoId + "_" + material;
                boolean enableLot = dynamicObject.getBoolean("enablelot");
                // The comparison uses Long.equals, which is true only when createOrg is a Long
                // with the same value.
                if (stoId.equals(createOrg)) {
                    privateEnableLotMap.put(key, enableLot);
                } else {
                    publiceEnableLotMap.put(key, enableLot);
                }
                enableAssistMap.put((Long) material, enableAssist);
                // The base unit is read as a raw Long id, not as a loaded object.
                Long baseunitId = (Long) dynamicObject.get("baseunit");
                baseunitMap.put((Long) material, baseunitId);
            }
        }

        //核算使用的库存类型
        QFilter qFilter = new QFilter("isforwardamount", "=", true);
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id",
                qFilter.toArray());
        Set<Long> isCalInvTypeIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : invTypes) {
            isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }

        //同步存货余额的成本子要素 id+number
        Set<Long> allEnableSyncSubElements = new HashSet<>(16);
        Map<Long,String> syncSubElementCodeMap = new HashMap<>(16);
        // These enabled sub-elements flagged syncflag form the set that each cost-element entry
        // must cover. Their numbers name the missing ones in the error message.
        QFilter syncFlagFilter = new QFilter("syncflag","=",true);
        syncFlagFilter.and("enable","=", Boolean.TRUE);
        DynamicObjectCollection syncSubElements = QueryServiceHelper.query("cad_subelement",
                "id,number",syncFlagFilter.toArray());
        for (DynamicObject subElement : syncSubElements) {
            allEnableSyncSubElements.add(subElement.getLong("id"));
            syncSubElementCodeMap.put(subElement.getLong("id"),subElement.getString("number"));
        }

        // Second pass: checks each entry of each bill against the lookups built above.
        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObject bill = billInfo.getDataEntity();
            DynamicObject costaccount = bill.getDynamicObject("costaccount");
            // A bill with no cost account object is skipped without a message.
            if (costaccount == null) {
                continue;
            }

            Boolean isUpdateCost = bill.getBoolean("isupdatecost");
            if (isUpdateCost == null) {
                // A missing isupdatecost is treated as true. This turns on the required-warehouse
                // and required-location checks below.
                isUpdateCost = Boolean.TRUE;
            }
            //核算组织维度
            Set<String> divdeAndDimensioDims = accountDivideDimsMap.get(costaccount.getLong("id"));
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            int size = entrys.size();
            //收集物料
            Set<Long> materialIdSet = new HashSet<>(512);
            for (DynamicObject entry : entrys) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null) {
                    continue;
                }
                materialIdSet.add(material.getLong("id"));
            }

            List<String> selectKeys = new ArrayList<>(16);
            selectKeys.add("isuseauxpty");
            selectKeys.add("name");
            selectKeys.add("auxptyentry");
            // The sub entity type is limited to these three fields, so the cached load reads only
            // them.
            MainEntityType subType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_material", selectKeys);
            Map<Object, DynamicObject> materialInfoMap = BusinessDataServiceHelper.loadFromCache(materialIdSet.toArray(), subType);

            // An entry without a material or a storage org is skipped silently.
            for (int i = 0; i < size; i++) {
                DynamicObject entryInfo = entrys.get(i);
                if (entryInfo.getDynamicObject("material") == null) {
                    continue;
                }
                DynamicObject material = entryInfo.getDynamicObject("material");
                Long matId = material.getLong("id");
                DynamicObject storageorgunit = entryInfo.getDynamicObject("storageorgunit");
                DynamicObject warehouse = entryInfo.getDynamicObject("warehouse");
                DynamicObject location = entryInfo.getDynamicObject("location");
                BigDecimal adjustAmt = entryInfo.getBigDecimal("adjustamt");
                DynamicObject invType = entryInfo.getDynamicObject("invtype");
                if (storageorgunit == null) {
                    continue;
                }

                StringBuilder sBuilder = new StringBuilder(32);
                sBuilder.append(storageorgunit.getLong("id"));
                sBuilder.append('_');
                sBuilder.append(matId);
                // The private strategy is tried first, then the public one, using the same
                // "orgId_materialId" key built above.
                Boolean enableLot = privateEnableLotMap.get(sBuilder.toString());
                if (enableLot == null) {
                    enableLot = publiceEnableLotMap.get(sBuilder.toString());
                }
                Boolean isuseauxpty = enableAssistMap.get(matId);
                // With no strategy found, the entry gets an error and lot is treated as disabled
                // so the lot check still runs. For example, an entry with a lot and no strategy
                // gets both messages.
                if (enableLot == null) {
                    String errorMsg = String.format(
                            ResManager.loadKDString(
                                    "分录行号%1$s，物料“%2$s”，名称“%3$s”未设置物料库存策略，或者已设置但未启用或未审核。",
                                    "CostAdjustBillImportValidator_15", "fi-cal-opplugin", new Object[0]),
                            entryInfo.get("seq"), material.getString("number"),
                            material.getLocaleString("name"));
                    this.addErrorMessage(billInfo, errorMsg);
                    enableLot = false;
                }

                String lot = entryInfo.getString("lot");
                DynamicObject assist = entryInfo.getDynamicObject("assist");
                if (StringUtils.isNotEmpty(lot) && !enableLot) {
                    String errorMsg = String.format(
                            ResManager.loadKDString(
                                    "分录行号%1$s，物料“%2$s”，名称“%3$s”库存策略没有启用批号管理，但是录入了批号。",
                                    "CostAdjustBillImportValidator_17", "fi-cal-opplugin", new Object[0]),
                            entryInfo.get("seq"), material.getString("number"),
                            material.getLocaleString("name"));
                    this.addErrorMessage(billInfo, errorMsg);
                }
                // The flag comes from the strategy query. A material absent from enableAssistMap
                // takes the else branch, so any assist value entered for it is rejected.
                if (Boolean.TRUE.equals(isuseauxpty)) {
                    DynamicObject materialInfo = materialInfoMap.get(material.getLong("id"));
                    DynamicObjectCollection auxCol = materialInfo.getDynamicObjectCollection("auxptyentry");
                    if (auxCol != null && auxCol.size() != 0 && assist != null) {
                        // The assist value is parsed as a JSON object, and completeness is judged
                        // only by count. For example, a material with three auxptyentry rows and a
                        // value holding two pairs gives the error.
                        String auxValue = assist.get("value").toString();
                        try {
                            Map<String, Object> map = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
                            int billAuxSize = map.size();
                            if (auxCol.size() != billAuxSize) {
                                String errorMsg = String.format(
                                        ResManager.loadKDString(
                                                "分录行号%1$s，请完整录入物料“%2$s”的“辅助属性”。",
                                                "CostAdjustBillImportValidator_14", "fi-cal-opplugin", new Object[0]),
                                        entryInfo.get("seq"), material.getLocaleString("name"));
                                this.addErrorMessage(billInfo, errorMsg);
                            }
                        } catch (IOException ex) {
                            // A parse failure throws instead of recording a message, which stops
                            // validation for the whole batch.
                            String msg = String.format(ResManager.loadKDString("解析辅助属性值异常%1$s", "CostAdjustBillSubmitOp_21", "fi-cal-opplugin", new Object[0]), ex.getMessage());
                            throw new KDBizException(msg);
                        }
                    }
                } else {
                    if (assist != null) {
                        String errorMsg = String.format(
                                ResManager.loadKDString(
                                        "第%1$s行分录，物料“%2$s”未启用辅助属性，但是录入了辅助属性值。",
                                        "CostAdjustBillImportValidator_28", "fi-cal-opplugin", new Object[0]),
                                entryInfo.get("seq"), material.getLocaleString("name"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }
                }

                // A warehouse is required only when cost is updated and the account's dimensions
                // include warehouse.
                if (isUpdateCost && divdeAndDimensioDims.contains("warehouse") && warehouse == null) {
                    String errorMsg = String.format(
                            ResManager.loadKDString(
                                    "分录第%1$s行，请按要求填写仓库。",
                                    "CostAdjustBillImportValidator_23", "fi-cal-opplugin", new Object[0]),
                            entryInfo.get("seq"));
                    this.addErrorMessage(billInfo, errorMsg);
                }
                if (warehouse != null) {
                    // The ownership check runs whenever a warehouse is entered, whatever the value
                    // of isUpdateCost.
                    Set<Long> warehouseSet = storageOrgWarehouseMap.get(storageorgunit.getLong("id"));
                    if (warehouseSet == null || !warehouseSet.contains(warehouse.getLong("id"))) {
                        String errorMsg = String.format(
                                ResManager.loadKDString(
                                        "录入的仓库“%1$s”不属于库存组织“%2$s”。",
                                        "CostAdjustBillImportValidator_19", "fi-cal-opplugin", new Object[0]),
                                warehouse.getString("name"), storageorgunit.getString("name"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }
                }
                if (warehouse != null) {
                    // A non-null locationSet means the warehouse passed the enabled, audited and
                    // location-enabled filter. The branches below check that a location is present
                    // when required, that it belongs to the set, or that none is entered when the
                    // set is absent.
                    Set<Long> locationSet = warehouseEnableLocationMap.get(warehouse.getLong("id"));
                    // The required-location case is tested first. When the location is null but
                    // not required, because of the dimensions or isUpdateCost, no message is
                    // given.
                    if (locationSet != null && location == null && divdeAndDimensioDims.contains("location") && isUpdateCost) {
                        String errorMsg = String.format(
                                ResManager.loadKDString(
                                        "仓库“%1$s”启用了仓位管理，请录入仓位。",
                                        "CostAdjustBillImportValidator_20", "fi-cal-opplugin", new Object[0]),
                                warehouse.getString("name"));
                        this.addErrorMessage(billInfo, errorMsg);
                    } else if (locationSet != null && location != null && !locationSet.contains(location.getLong("id"))) {
                        String errorMsg = String.format(
                                ResManager.loadKDString(
                                        "录入的仓位“%1$s”不属于该仓库“%2$s”。",
                                        "CostAdjustBillImportValidator_21", "fi-cal-opplugin", new Object[0]),
                                location.getString("name"), warehouse.getString("name"));
                        this.addErrorMessage(billInfo, errorMsg);
                    } else if (locationSet == null && location != null) {
                        String errorMsg = String.format(
                                ResManager.loadKDString(
                                        "仓库“%1$s”没有启用仓位，但是录入了仓位。",
                                        "CostAdjustBillImportValidator_22", "fi-cal-opplugin", new Object[0]),
                                warehouse.getString("name"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }
                } else if (location != null) {
                    String errorMsg = String.format(
                            ResManager.loadKDString(
                                    "分录第%1$s行，未录入仓库，但是录入了仓位。",
                                    "CostAdjustBillImportValidator_24", "fi-cal-opplugin", new Object[0]),
                            entryInfo.get("seq"));
                    this.addErrorMessage(billInfo, errorMsg);
                }

                DynamicObjectCollection subEntrys = entryInfo.getDynamicObjectCollection("subentryentity");
                // isZero stays true until some sub amount is non-zero. The total adds only
                // non-null sub amounts, so a null counts as zero.
                Boolean isZero = Boolean.TRUE;
                BigDecimal subAdjustAmtTotal = BigDecimal.ZERO;
                Set<Long> entrySubElements = new HashSet<>(16);
                // The per-account flag is the same for every entry of the bill. When it is false,
                // the sub-element checks and the total check are skipped.
                boolean isCalByCostElement = calByCostElementMap.get(costaccount.getLong("id")).booleanValue();
                boolean hasRepeatSubElement = false;
                for (DynamicObject subEntry : subEntrys) {
                    BigDecimal subAdjustAmt = subEntry.getBigDecimal("sub_adjustamt");
                    if (subAdjustAmt != null && BigDecimal.ZERO.compareTo(subAdjustAmt) != 0) {
                        isZero = Boolean.FALSE;
                    }
                    if (subAdjustAmt != null) {
                        subAdjustAmtTotal = subAdjustAmtTotal.add(subAdjustAmt);
                    }
                    DynamicObject costsubelement = subEntry.getDynamicObject("costsubelement");
                    if (isCalByCostElement && costsubelement != null) {
                        Long subElementId = costsubelement.getLong("id");
                        // Set.add returns false for an id already seen. hasRepeatSubElement limits
                        // this to one message per entry, naming the first repeated sub-element.
                        if (!entrySubElements.add(subElementId) && !hasRepeatSubElement) {
                            hasRepeatSubElement = true;
                            String subElementCode = costsubelement.getString("number");
                            String errorMsg = String.format(
                                    ResManager.loadKDString(
                                            "分录第%1$s行，结转明细的子要素%2$s存在重复。",
                                            "CostAdjustBillImportValidator_35", "fi-cal-opplugin", new Object[0]),
                                    entryInfo.get("seq"), subElementCode);
                            this.addErrorMessage(billInfo, errorMsg);
                        }
                    }
                }
                // Coverage is checked only when the account costs by element, at least one sync
                // sub-element exists, and the diff-subelement parameter is off. For example, with
                // sync set {A,B,C} and entry sub-elements {A,C}, B is reported.
                if (isCalByCostElement && !allEnableSyncSubElements.isEmpty()&& !DiffSubelementsHelper.isEnableDiffSubParam()) {
                    Set<Long> missingSubElements = new HashSet<>(allEnableSyncSubElements);
                    missingSubElements.removeAll(entrySubElements);
                    if (!missingSubElements.isEmpty()) {
                        StringBuilder missingCodes = new StringBuilder();
                        for (Long missingId : missingSubElements) {
                            if (missingCodes.length() > 0) {
                                missingCodes.append(",");
                            }
                            String code = syncSubElementCodeMap.get(missingId);
                            // A missing sub-element with no stored number is shown by its id
                            // instead.
                            missingCodes.append(code == null ? String.valueOf(missingId) : code);
                        }
                        String errorMsg = String.format(
                                ResManager.loadKDString(
                                        "分录第%1$s行，结转明细缺少同步存货余额的成本子要素：%2$s。",
                                        "CostAdjustBillImportValidator_36", "fi-cal-opplugin", new Object[0]),
                                entryInfo.get("seq"), missingCodes.toString());
                        this.addErrorMessage(billInfo, errorMsg);
                    }
                }

                // This error fires only when the entry amount is null or zero and every sub amount
                // is null or zero. For example, adjustamt 0 with one sub amount 50 passes here,
                // but then fails the total check when costing by element, because 50 differs from
                // 0.
                if ((adjustAmt == null || adjustAmt.compareTo(BigDecimal.ZERO) == 0) && isZero) {
                    String errorMsg = String.format(
                            ResManager.loadKDString(
                                    "分录第%1$s行，调整金额不能为0。",
                                    "CostAdjustBillImportValidator_4", "fi-cal-opplugin", new Object[0]),
                            entryInfo.get("seq"));
                    this.addErrorMessage(billInfo, errorMsg);
                }

                // A null entry amount is compared as zero. compareTo ignores scale, so 10.0 and
                // 10.00 are equal.
                BigDecimal entryAdjustAmt = adjustAmt==null?BigDecimal.ZERO:adjustAmt;
                if(isCalByCostElement&&subAdjustAmtTotal.compareTo(entryAdjustAmt)!=0){
                    String errorMsg = String.format(
                            ResManager.loadKDString(
                                    "分录第%1$s行，结转明细金额合计不等于分录调整金额。",
                                    "CostAdjustBillImportValidator_31", "fi-cal-opplugin", new Object[0]),
                            entryInfo.get("seq"));
                    this.addErrorMessage(billInfo, errorMsg);
                }

                if (invType == null || !isCalInvTypeIds.contains(invType.getLong("id"))) {
                    String errorMsg = String.format(ResManager
                                    .loadKDString("分录第%1$s行，库存类型需要选择参与存货核算的库存类型。",
                                            "CostAdjustBillImportValidator_32", "fi-cal-opplugin",
                                            new Object[0]),
                            entryInfo.get("seq"));
                    this.addErrorMessage(billInfo, errorMsg);
                }

                // The parameter is read again for every entry. When it is off, the entry's base
                // unit must equal the one on the material strategy. A material with no strategy
                // row has no mapped unit, so it also fails this check.
                boolean isEnableCalUnit = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENABLE_CALUNIT);
                DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
                if (!isEnableCalUnit) {
                    if (baseUnit == null || baseunitMap.get(matId) == null
                            || baseunitMap.get(matId).compareTo(Long.valueOf(baseUnit.getLong("id"))) != 0) {
                        String errorMsg = String.format(ResManager
                                        .loadKDString("分录第%1$s行，基本单位为空或与物料维护的基本单位不一致。",
                                                "CostAdjustBillImportValidator_33", "fi-cal-opplugin",
                                                new Object[0]),
                                entryInfo.get("seq"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }
                } else {
                    // When calculation units are enabled, only the presence of a base unit is
                    // required.
                    if (baseUnit == null) {
                        String errorMsg = String.format(ResManager.loadKDString(
                                "分录第%1$s行，基本单位为空。", "CostAdjustBillImportValidator_34",
                                "fi-cal-opplugin", new Object[0]), entryInfo.get("seq"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }
                }
            }
        }
    }

}
