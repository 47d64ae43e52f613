/*
 * Checks imported standard cost difference bills and attaches error messages to the bills that
 * fail. A first pass over the bills checks the bill number, the bill type and the entry and detail
 * structure, and collects storage-org, material and warehouse ids. Bulk queries then turn those
 * ids into lookup maps: warehouses per org, locations per warehouse, lot flags, auxiliary flags,
 * base units and accepted inventory types. A second pass checks each entry against these maps. The
 * per-org difference dimensions and the bill's update-cost flag decide which blank fields count as
 * errors.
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
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.MustInputDimHelper;
import kd.fi.cal.common.helper.SCMHelper;

/**
 * @Description: 标准成本结转差异单引入校验器
 */

public class StdCostDiffBillImportValidator extends AbstractValidator {

    /**
     * Amount columns read from each cost-transfer detail row. A row counts as carrying an amount
     * as soon as one of these is non-null and non-zero, and the remaining columns of that row are
     * not read.
     */
    private static final String [] SUB_AMT_FIELDS = {
            "ddiff_g",
            "ddiff_h",
            "ddiff_k",
            "ddiff_p",
            "ddiff_q",
            "ddiff_r",
            "ddiff_m",
            "ddiff_s",
            "ddiff_t",
            "ddiff_c",
            "ddiff_x",
            "ddiff_w",
            "ddiff_y"
    };

    /**
     * Errors are attached to the bill they concern, so one bill can collect several messages and
     * the run goes on to the next bill. Only an auxiliary property value that cannot be parsed
     * ends the whole run, by throwing.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] billInfos = this.getDataEntities();

        Set<Long> orgIdSet = new HashSet<>(16);

        // Gathers the calculation org of each bill, so that the difference dimensions of all orgs
        // are fetched in a single helper call.
        for (ExtendedDataEntity billInfo : dataEntities) {
            DynamicObject billDym = billInfo.getDataEntity();

            Long orgId = billDym.getLong("calorg.id");

            orgIdSet.add(orgId);
        }

        //核算组织对应的差异维度
        Map<Long, Set<String>> orgAndDiffDimsMap = MustInputDimHelper.getOrgAndDiffDims(orgIdSet);

        /**
         * 库存组织对应的物料ID列表
         */
        Map<Long, Set<Long>> storMaterialsMap = new HashMap<>(16);

        //所有仓库Id
        Set<Long> warehouseIdSet = new HashSet<>(16);

        // The common setting is loaded once and reused for every bill to read the allowed in and
        // out bill type lists.
        DynamicObject setting = CommonSettingHelper.getSettingObj();

        //校验
        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObject bill = billInfo.getDataEntity();

            Long costaccountId = bill.getLong("costaccount.id");//会计核算体系

            // Bills without an accounting system are skipped here, so their entries add nothing to
            // the lookup maps. The second pass skips a bill only when the costaccount reference
            // itself is null.
            if (costaccountId == null || costaccountId == 0L) {
                continue;
            }

            String billno = bill.getString("billno");//单据编号
            // An empty bill number is not checked. A non-empty one is an error when a stored bill
            // of this entity already uses it.
            if (!StringUtils.isEmpty(billno)) {
                QFilter billnoFilter = new QFilter("billno", "=", billno);

                boolean existFlag = QueryServiceHelper.exists("cal_stdcostdiffbill", new QFilter[]{
                        billnoFilter
                });

                if (existFlag) {
                    this.addErrorMessage(billInfo,
                            ResManager.loadKDString("单据编号已存在。",
                                    "StdCostDiffBillImportValidator_10", "fi-cal-opplugin", new Object[]{}));
                }
            }

            String biztype = bill.getString("biztype");//业务类型
            DynamicObject billtypeDyn = bill.getDynamicObject("billtype");//单据类型
            // An unset bill type leaves the empty string, which is then compared against the
            // configured type numbers.
            String billtype = "";
            if (billtypeDyn != null) {
                billtype = billtypeDyn.getString("number");
            }

            Set<String> calBillTypeIds = new HashSet<>(16);

            // Business type A takes its allowed list from the in-bill types of the setting. Every
            // other value, including null, takes the out-bill types.
            if ("A".equals(biztype)) {
                DynamicObjectCollection calInBillTypes = setting.getDynamicObjectCollection("calinbilltypes");
                if (calInBillTypes.size() >= 1) {
                    for (DynamicObject calInBillType : calInBillTypes) {
                        // In this branch, setting rows whose base data is empty are skipped.
                        if (calInBillType.getDynamicObject("fbasedataid") != null) {
                            calBillTypeIds.add(calInBillType.getDynamicObject("fbasedataid").getString("number"));
                        }
                    }
                }
            } else {
                DynamicObjectCollection calOutBillTypes = setting.getDynamicObjectCollection("caloutbilltypes");
                if (calOutBillTypes.size() >= 1) {
                    for (DynamicObject calOutBillType : calOutBillTypes) {
                        calBillTypeIds.add(calOutBillType.getDynamicObject("fbasedataid").getString("number"));
                    }
                }
            }

            // With an empty setting list the set stays empty, and every bill of that business type
            // gets this error.
            if (!calBillTypeIds.contains(billtype)) {
                this.addErrorMessage(billInfo,
                        ResManager.loadKDString("核算单类型和单据类型不一致。",
                                "StdCostDiffBillImportValidator_9", "fi-cal-opplugin", new Object[]{}));
            }


            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");

            // Without entries there is nothing to check or collect, so the bill moves on after
            // this error.
            if (entrys == null || entrys.isEmpty()) {
                this.addErrorMessage(billInfo,
                        ResManager.loadKDString("单据必须至少有一行单据体。",
                                "InitCalImportValidator_3", "fi-cal-opplugin", new Object[]{}));
                continue;
            }
            
            for (DynamicObject dynamicObject : entrys) {
                DynamicObjectCollection subentryentitys = dynamicObject.getDynamicObjectCollection("subentryentity"); // 成本结转明细

                // An empty detail list is reported, but the entry still goes through the checks
                // below. The empty list also leaves the all-zero flag set, so such an entry gets
                // the amount error as well.
                if (null == subentryentitys || subentryentitys.isEmpty()) {
                    this.addErrorMessage(billInfo,
                            ResManager.loadKDString("单据的物料明细必须至少有一条成本结转明细分录。",
                                    "StdCostDiffBillImportValidator_1", "fi-cal-opplugin", new Object[]{}));
                }

                // Starts true and is cleared by the first non-zero amount in any detail row of
                // this entry. The amount error therefore fires only when every row has all its
                // amounts null or zero. Example: one row with all amounts zero plus one row with a
                // single amount of 5 clears the flag.
                boolean subentryentityAllZero = true;
                for (DynamicObject subentryentity : subentryentitys) {
                    DynamicObject costelementDyn = subentryentity.getDynamicObject("costelement");// 成本要素
                    DynamicObject costsubelementDyn = subentryentity.getDynamicObject("costsubelement");// 子要素

                    // A row missing either the element or the sub-element is reported and not
                    // matched. Otherwise both filters are applied together, so one element detail
                    // record must hold exactly this pair.
                    if (null == costelementDyn || null == costsubelementDyn) {
                        this.addErrorMessage(billInfo,
                                ResManager.loadKDString("单据的成本结转明细的成本要素和子要素不能为空。",
                                        "StdCostDiffBillImportValidator_8", "fi-cal-opplugin", new Object[]{}));
                    } else {
                        QFilter filter = new QFilter("subelement", "=", costsubelementDyn.getLong("id"));
                        QFilter filter2 = new QFilter("element", "=", costelementDyn.getLong("id"));
                        boolean subElementBelongElement = QueryServiceHelper.exists("cad_elementdetail", new QFilter[]{
                                filter,
                                filter2
                        });

                        if (!subElementBelongElement) {
                            this.addErrorMessage(billInfo,
                                    ResManager.loadKDString("单据的成本结转明细的成本要素和子要素不匹配。",
                                            "StdCostDiffBillImportValidator_11", "fi-cal-opplugin", new Object[]{}));
                        }
                    }

                    // The break leaves only this field loop. The next detail row still gets its
                    // element check.
                    for (String subamtfield : SUB_AMT_FIELDS) {
                        BigDecimal amtField = subentryentity.getBigDecimal(subamtfield);
                        if (amtField != null && amtField.compareTo(BigDecimal.ZERO) != 0) {
                            subentryentityAllZero = false;
                            break;
                        }
                    }
                }

                // Reported once per entry, so a bill with three all-zero entries gets this message
                // three times.
                if (subentryentityAllZero) {
                    this.addErrorMessage(billInfo,
                            ResManager.loadKDString("单据的全部成本结转明细的金额不能同时为空或者0。",
                                    "StdCostDiffBillImportValidator_3", "fi-cal-opplugin", new Object[]{}));
                }

                //==========构建数据源收集库存组织 对应的 物料ID列表====================================================================
                Long storageorgunitId = dynamicObject.getLong("storageorgunit.id");// 库存组织
                Long warehouseId = dynamicObject.getLong("warehouse.id");//仓库
                Long materialId = dynamicObject.getLong("material.id");//物料

                // Only entries with all three ids feed the maps. Materials are grouped per storage
                // org, while warehouse ids are pooled across orgs because the warehouse query
                // filters by id only.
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

        //构建所有库存组织 对应的仓库
        Map<Long, Set<Long>> storageOrgWarehouseMap = new HashMap<>(16);
        // One warehouse lookup is made per distinct storage org. An org for which no ids come back
        // gets no map entry, so any warehouse entered under it later fails the belongs-to-org
        // check.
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

        //查询所有仓库信息中启用的仓位管理的仓库和仓位
        QFilter warehouseFilter = new QFilter("id", "in", warehouseIdSet);
        // Only enabled warehouses in status C with location management switched on are returned.
        // Any other warehouse is absent from the location map and is later treated as having no
        // location management.
        warehouseFilter.and("enable", "=", "1");
        warehouseFilter.and("status", "=", "C");
        warehouseFilter.and("isopenlocation", "=", true);

        Map<Long, Set<Long>> warehouseEnableLocationMap = new HashMap<>(16);

        // The query joins the location entries, giving one row per warehouse and location, and the
        // rows are folded into one set per warehouse. The try-with-resources closes the data set
        // whether the loop ends normally or fails.
        try (DataSet warehouseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-warehous", "bd_warehouse",
                "id,entryentity.location",
                warehouseFilter.toArray(),
                null)) {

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
        }

        //物料ID和物料库存视图信息
        Map<String, Boolean> privateEnableLotMap = new HashMap<>(16);//私有信息
        Map<String, Boolean> publiceEnableLotMap = new HashMap<>(16);//公有信息

        //物料ID和基本单位
        Map<Long, Long> baseunitMap = new HashMap<>(16);

        //物料是否启用辅助属性
        Map<Long, Boolean> enableAssistMap = new HashMap<>(16);

        // Inventory info is read separately for each storage org and limited to the materials that
        // org's entries use, so each returned row belongs to stoId.
        for (Map.Entry<Long, Set<Long>> entry : storMaterialsMap.entrySet()) {
            Long stoId = entry.getKey();
            Set<Long> matIds = entry.getValue();

            QFilter qFilter = new QFilter("masterid", "in", matIds);
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.
                    queryBaseData("bd_materialinventoryinfo",
                            stoId, qFilter,
                            "id,masterid,createorg,enablelot,baseunit,masterid.isuseauxpty");

            for (DynamicObject dynamicObject : stockMaterialInfos) {
                // The master reference and the create org may come back either as loaded objects
                // or as raw values. Both are reduced to the id before use.
                Object material = dynamicObject.get("masterid");
                if (material instanceof DynamicObject) {
                    material = ((DynamicObject) material).get("id");
                }

                boolean enableAssist = dynamicObject.getBoolean("masterid.isuseauxpty");

                Object createOrg = dynamicObject.get("createorg");
                if (createOrg instanceof DynamicObject) {
                    createOrg = ((DynamicObject) createOrg).get("id");
                }

                // The key joins the org and material ids with an underscore; for example, org 100
                // and material 200 give 100_200. The second pass builds the same text with a
                // StringBuilder, so both formats must stay identical.
                String key = stoId + "_" + material;
                boolean enableLot = dynamicObject.getBoolean("enablelot");

                // A row created by the storage org itself goes to the private map, and any other
                // row to the public map. The second pass prefers the private value and falls back
                // to the public one. When several rows share a key, the last one read wins.
                if (stoId.equals(createOrg)) { //如果是自己的
                    privateEnableLotMap.put(key, enableLot);
                } else { //如果是公共
                    publiceEnableLotMap.put(key, enableLot);
                }

                // The auxiliary flag and base unit are keyed by material only. When one material
                // is read under several storage orgs, the value from the org processed last is
                // kept.
                enableAssistMap.put((Long) material, enableAssist);
                // The base unit column is cast directly to a Long id.
                Long baseunitId = (Long) dynamicObject.get("baseunit");
                baseunitMap.put((Long) material, baseunitId);
            }
        }

        //参与金额核算的库存类型
        QFilter qFilter = new QFilter("isforwardamount", "=", true);
        // Only enabled inventory types that take part in amount forwarding are accepted on
        // entries.
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id", qFilter.toArray());
        Set<Long> isCalInvTypeIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : invTypes) {
            isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }

        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObject bill = billInfo.getDataEntity();

            // This pass skips only bills whose accounting system reference is null.
            DynamicObject costaccount = bill.getDynamicObject("costaccount");
            if (costaccount == null) {
                continue;
            }

            Boolean isUpdateCost = bill.getBoolean("isupdatecost");// 是否需要更新成本
            // A missing update-cost flag counts as true, which keeps the dimension-required checks
            // active.
            if (isUpdateCost == null) {
                isUpdateCost = Boolean.TRUE;
            }

            Long orgId = bill.getLong("calorg.id");
            Set<String> diffDims = orgAndDiffDimsMap.get(orgId);
            // When the org has no dimensions configured, every check that needs a dimension from
            // this set is passed over. Checks that do not depend on dimensions still run.
            if (diffDims == null) {
                diffDims = new HashSet<>(16);
            }

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            //加强物料必录信息、辅助属性判断
            int size = entrys.size();
            // Material ids of the bill are gathered first, so that all material records are loaded
            // in one cache call.
            Set<Long> materialIdSet = new HashSet<>(512);
            for (DynamicObject entry : entrys) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null) {
                    continue;
                }
                materialIdSet.add(material.getLong("id"));
            }

            //加载物料信息
            List<String> selectKeys = new ArrayList<>(16);
            selectKeys.add("isuseauxpty");
            selectKeys.add("name");
            selectKeys.add("auxptyentry");
            // Only the auxiliary flag, the name and the auxiliary property entries are requested,
            // through a sub-entity type of the material entity.
            MainEntityType subType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_material", selectKeys);

            Map<Object, DynamicObject> materialInfoMap = BusinessDataServiceHelper.loadFromCache(materialIdSet.toArray(), subType);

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
                DynamicObject invType = entryInfo.getDynamicObject("invtype"); // 库存类型

                // Every remaining check on an entry needs a storage org. An entry without one is
                // not checked further.
                if (storageorgunit != null) {

                    StringBuilder sBuilder = new StringBuilder(32);
                    sBuilder.append(storageorgunit.getLong("id"));
                    sBuilder.append('_');
                    sBuilder.append(matId);

                    Boolean enableLot = privateEnableLotMap.get(sBuilder.toString());
                    if (enableLot == null) { //取公用视图
                        enableLot = publiceEnableLotMap.get(sBuilder.toString());
                    }

                    //是否启用辅助属性
                    Boolean isuseauxpty = enableAssistMap.get(matId);

                    // A material with no inventory info for the org is reported and then treated
                    // as not lot-managed. A lot entered on the same row therefore draws a second
                    // error. Example: no policy row plus lot text on the entry gives both the
                    // missing-policy and the lot-not-enabled messages.
                    if (enableLot == null) { //没有获取到
                        String errorMsg = String.format(ResManager.loadKDString("分录行号%1$s，物料“%2$s”未设置物料库存策略，或者已设置但未启用或未审核。", "CostAdjustBillImportValidator_25", "fi-cal-opplugin",
                                new Object[0]), entryInfo.get("seq"), material.getLocaleString("name"));
                        this.addErrorMessage(billInfo, errorMsg);

                        enableLot = false;
                    }

                    String lot = entryInfo.getString("lot");
                    DynamicObject assist = entryInfo.getDynamicObject("assist");//辅助属性
                    // A missing lot is an error only when lot management is on, lot is a
                    // difference dimension of the org and cost is updated. A lot entered for a
                    // material without lot management is an error regardless of those settings.
                    if (StringUtils.isEmpty(lot) && enableLot
                            && diffDims.contains("lot")
                            && isUpdateCost) {
                        String errorMsg = String.format(ResManager.loadKDString("分录行号%1$s，物料“%2$s”库存策略启用了批号管理，但是没有录入批号。", "CostAdjustBillImportValidator_27", "fi-cal-opplugin",
                                new Object[0]), entryInfo.get("seq"), material.getLocaleString("name"));
                        this.addErrorMessage(billInfo, errorMsg);
                    } else if (StringUtils.isNotEmpty(lot) && !enableLot) {
                        String errorMsg = String.format(ResManager.loadKDString("分录行号%1$s，物料“%2$s”库存策略没有启用批号管理，但是录入了批号。", "CostAdjustBillImportValidator_26", "fi-cal-opplugin",
                                new Object[0]), entryInfo.get("seq"), material.getLocaleString("name"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }

                    // The flag comes from the inventory info rows. A material with no such row has
                    // no flag and goes to the branch for materials without auxiliary properties.
                    if (Boolean.TRUE.equals(isuseauxpty)) { // 是否启用
                        // The material record comes from the cache loaded above for this bill.
                        DynamicObject materialInfo = materialInfoMap.get(material.getLong("id"));

                        //辅助属性录入完整
                        DynamicObjectCollection auxCol = materialInfo.getDynamicObjectCollection("auxptyentry");
                        // When the material defines no auxiliary property entries, the entered
                        // value is not checked at all.
                        if (auxCol == null || auxCol.size() == 0) {
                            //物料没有录入辅助属性值，则不判断
                        } else {

                            // A missing value is an error only when assist is a difference
                            // dimension and cost is updated. Otherwise, a value that is present is
                            // checked for completeness.
                            if (assist == null
                                    && diffDims.contains("assist")
                                    && isUpdateCost) {
                                String errorMsg = String.format(ResManager.loadKDString("分录行号%1$s，物料“%2$s”启用了辅助属性，但是没有录入辅助属性值。", "CostAdjustBillImportValidator_18", "fi-cal-opplugin",
                                        new Object[0]), entryInfo.get("seq"), material.getLocaleString("name"));
                                this.addErrorMessage(billInfo, errorMsg);
                            } else {
                                if (assist != null) {
                                    // The value is a JSON object whose key count must equal the
                                    // number of auxiliary property entries on the material.
                                    // Example: three entries on the material and a value with two
                                    // keys raise the incomplete-input error.
                                    String auxValue = assist.get("value").toString();
                                    try {
                                        Map<String, Object> map = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
                                        int billAuxSize = map.size();
                                        if ((auxCol.size() != billAuxSize)) {
                                            String errorMsg = String.format(ResManager.loadKDString("分录行号%1$s，请完整录入物料“%2$s”的“辅助属性”。", "CostAdjustBillImportValidator_14", "fi-cal-opplugin",
                                                    new Object[0]), entryInfo.get("seq"), material.getLocaleString("name"));
                                            this.addErrorMessage(billInfo, errorMsg);
                                        }
                                    } catch (IOException e) {
                                        // A value that cannot be parsed stops validation of all
                                        // bills by throwing, instead of adding a message to this
                                        // bill.
                                        String msg = String.format(ResManager.loadKDString("解析辅助属性值异常%1$s", "CostAdjustBillSubmitOp_21", "fi-cal-opplugin",
                                                new Object[0]), e.getMessage());
                                        throw new KDBizException(msg);
                                    }
                                }
                            }
                        }
                    } else {
                        //如果物料未启用辅助属性，但是录入了辅助属性值，则报错
                        if (assist != null) {
                            // The auxiliary flag is off or unknown here, so any entered value is
                            // reported.
                            String errorMsg = String.format(ResManager.loadKDString("第%1$s行分录，物料“%2$s”未启用辅助属性，但是录入了辅助属性值。", "CostAdjustBillImportValidator_28", "fi-cal-opplugin",
                                    new Object[0]), entryInfo.get("seq"), material.getLocaleString("name"));
                            this.addErrorMessage(billInfo, errorMsg);
                        }
                    }

                    //更新成本为是，差异维度为必填
                    if (isUpdateCost
                            && diffDims.contains("warehouse")
                            && (warehouse == null)) {

                        // Warehouse is required only when cost is updated and warehouse is one of
                        // the org's difference dimensions.
                        String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行，请按要求填写仓库。", "CostAdjustBillImportValidator_23", "fi-cal-opplugin",
                                new Object[0]), entryInfo.get("seq"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }

                    if (warehouse != null) {
                        //判断仓库是否在组织下
                        Set<Long> warehouseSet = storageOrgWarehouseMap.get(storageorgunit.getLong("id"));
                        // The warehouse must be among those returned for this entry's storage org.
                        // An org missing from the map fails the check as well.
                        if (warehouseSet == null || !warehouseSet.contains(warehouse.getLong("id"))) {
                            String errorMsg = String.format(ResManager.loadKDString("录入的仓库“%1$s”不属于库存组织“%2$s”。", "CostAdjustBillImportValidator_19", "fi-cal-opplugin",
                                    new Object[0]), warehouse.getString("name"), storageorgunit.getString("name"));
                            this.addErrorMessage(billInfo, errorMsg);
                        }


                        //判断仓位是否在仓库下录入
                        Set<Long> locationSet = warehouseEnableLocationMap.get(warehouse.getLong("id"));
                        // A warehouse present in the location map has location management. The
                        // three branches cover a missing location where one is required, a
                        // location not among that warehouse's locations, and a location entered
                        // for a warehouse without location management.
                        if (locationSet != null
                                && (location == null)
                                && diffDims.contains("location")
                                && isUpdateCost) {

                            String errorMsg = String.format(ResManager.loadKDString("仓库“%1$s”启用了仓位管理，请录入仓位。", "CostAdjustBillImportValidator_20", "fi-cal-opplugin",
                                    new Object[0]), warehouse.getString("name"));

                            this.addErrorMessage(billInfo, errorMsg);

                        } else if (locationSet != null
                                && location != null
                                && !locationSet.contains(location.getLong("id"))) {

                            String errorMsg = String.format(ResManager.loadKDString("录入的仓位“%1$s”不属于该仓库“%2$s”。", "CostAdjustBillImportValidator_21", "fi-cal-opplugin",
                                    new Object[0]), location.getString("name"), warehouse.getString("name"));

                            this.addErrorMessage(billInfo, errorMsg);

                        } else if (locationSet == null && location != null) {
                            String errorMsg = String.format(ResManager.loadKDString("仓库“%1$s”没有启用仓位，但是录入了仓位。", "CostAdjustBillImportValidator_22", "fi-cal-opplugin",
                                    new Object[0]), warehouse.getString("name"));

                            this.addErrorMessage(billInfo, errorMsg);
                        }

                    } else if (location != null) {
                        // A location entered without a warehouse is an error whatever the
                        // dimensions.
                        String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行，未录入仓库，但是录入了仓位。", "CostAdjustBillImportValidator_24", "fi-cal-opplugin",
                                new Object[0]), entryInfo.get("seq"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }

                    //判断库存类型是否为空
                    if (invType == null || !isCalInvTypeIds.contains(invType.getLong("id"))) {
                        // A missing inventory type and one outside the accepted set get the same
                        // message.
                        String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行，库存类型需要选择参与存货核算的库存类型。", "CostAdjustBillImportValidator_10", "fi-cal-opplugin",
                                new Object[0]), entryInfo.get("seq"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }


                    //基本单位判断
                    DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
                    // Reports an error when the entry has no base unit, when no base unit was read
                    // for the material, or when the two ids differ. The ids are compared as Long
                    // values through compareTo.
                    if (baseUnit == null
                            || baseunitMap.get(matId) == null
                            || (baseunitMap.get(matId).compareTo(baseUnit.getLong("id")) != 0)) {
                        String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行，基本单位为空或与物料维护的基本单位不一致。", "CostAdjustBillImportValidator_11", "fi-cal-opplugin",
                                new Object[0]), entryInfo.get("seq"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }

                    String configProperStr = material.getString("configproperties");
                    // Only the values 2 and 3 of this property mark the material as configured.
                    boolean isConfig = "2".equals(configProperStr) || "3".equals(configProperStr);

                    // A configured code is required only when cost is updated, the code is a
                    // difference dimension of the org and the material is configured in the sense
                    // above.
                    if (isUpdateCost
                            && diffDims.contains("configuredcode")
                            && (isConfig)
                            && entryInfo.getDynamicObject("configuredcode") == null) {
                        String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行，请按要求填写配置号。", "CostAdjustBillImportValidator_29", "fi-cal-opplugin",
                                new Object[0]), entryInfo.get("seq"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }
                }
            }
        }
    }
}
