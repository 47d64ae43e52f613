/*
 * Fills in and checks cost adjustment bills when they are saved. It declares which fields to load
 * and adds two validators: one for imported bills and one that rejects bills with no entries.
 * Inside the transaction it fills values in three passes. The first pass sets the period and
 * default difference type. For imported bills it also sets the currency from the cost account's
 * accounting policy and fills in missing product lines from the material master. The second step
 * runs category and non-updatable-dimension helpers over the imported bills. The third pass rounds
 * sub-entry amounts and totals them, reading the currency ids that the first pass stored in
 * costAccountCurrencyMap.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.opplugin.validator.CostAdjustBillImportValidator;

/**
 * 成本调整单保存触发时的操作插件<br>
 * 此步骤完成的工作有：
 * <ul>
 *     <li>追加校验：导入单据的校验、分录不能为空的校验</li>
 *     <li>对成本调整单某些字段进行填充。</li>
 * </ul>
 */
public class CostAdjustBillSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Cache from cost account id to the currency id of its accounting policy. The first loop of
     * beginOperationTransaction fills it and the last loop reads it, so the two loops must keep
     * this order.
     */
    private Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);

    /**
     * Adds the fields read later by the validators and the transaction step, so they are loaded
     * onto the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 保存时需要加载的字段
        e.getFieldKeys().add("entryentity.assist");
        e.getFieldKeys().add("difftype");
        e.getFieldKeys().add("createtype");
        e.getFieldKeys().add("billcretype");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("entryentity.owner");
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.storageorgunit");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the first bill's billcretype is checked, so the import validator is added for the
        // whole batch whenever that one bill is an imported bill.
        DynamicObject bill = e.getDataEntities()[0];
        String billCreType = bill.getString("billcretype");
        if ("import".equals(billCreType)) {
            e.addValidator(new CostAdjustBillImportValidator());
        }
        // Adds an error for each bill whose entryentity collection has zero rows.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billInfos = this.getDataEntities();
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    int size = entrys.size();
                    if (size == 0) {
                        this.addErrorMessage(billInfo,
                                ResManager.loadKDString("单据必须至少有一条分录。", "CostAdjustBillSaveOp_0", "fi-cal-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] costAdjustBill = e.getDataEntities();
        for (DynamicObject info : costAdjustBill){
            // Stays 0 when costaccount holds neither a Long id nor a loaded object.
            long costAccountId = 0L;
            Object costAccount = info.get("costaccount");
            if (costAccount == null) {
                // 未录入成本账簿时不再处理
                continue;
            }
            // The field may hold a raw id or a loaded object, so both forms are handled.
            if (costAccount instanceof Long) {
                costAccountId = (Long) costAccount;
            }
            if (costAccount instanceof DynamicObject){
                costAccountId = ((DynamicObject) costAccount).getLong("id");
            }
            // 根据记账日期获取所在期间
            Date bookdate = info.getDate("bookdate");
            // Looks up the period containing bookdate for this cost account and stores its id in
            // period_id.
            info.set("period_id",PeriodHelper.getPeriodByDate(bookdate,costAccountId).getLong("id"));
            info.set("bookdate",bookdate);
            //差异类型
            String diffType = info.getString("difftype");
            // A null or empty difference type defaults to "B".
            if (StringUtils.isEmpty(diffType)){
                info.set("difftype","B");
            }
            String billCreType = info.getString("billcretype");
            if ("import".equals(billCreType)) {
                // 从成本账簿的核算政策获取对应币别
                Long currency = costAccountCurrencyMap.get(costAccountId);
                if (currency == null) {
                    DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency",
                            new QFilter("id", "=", costAccountId).toArray());
                    currency = costAccountDy.getLong("calpolicy.currency");
                    costAccountCurrencyMap.put(costAccountId, currency);
                }
                // The currency is set before the entry check below, so imported bills with no
                // entries still get a currency.
                info.set("currency_id",currency);
                //物料产品线
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                if(entrys==null || entrys.size()==0){
                    continue;
                }
                // Collects ids only from entries with no product line and a non-null material. The
                // set removes duplicates before the batch query.
                Set<Long> materialIds = new HashSet<>();
                //取物料中的产品线
                for(DynamicObject entry : entrys){
                    DynamicObject productline = entry.getDynamicObject("productline");
                    //无产品线值 物料id集合
                    if(productline==null) {
                        DynamicObject materialDynamic = entry.getDynamicObject("material");
                        if(materialDynamic!=null){
                            materialIds.add(materialDynamic.getLong("id"));
                        }
                    }
                }
                Map<Long,Long> materialIdAndProductLine = new HashMap<>();
                // A single query reads the product line of every collected material.
                DynamicObjectCollection materialInfos = QueryServiceHelper.query("bd_material", "id,productline", new QFilter[] { new QFilter("id", "in", materialIds) });
                if(materialInfos!=null && materialInfos.size()!=0){
                    for(DynamicObject materialInfo : materialInfos){
                        materialIdAndProductLine.put(materialInfo.getLong("id"),materialInfo.getLong("productline"));
                    }
                }

                for(DynamicObject entry : entrys){
                    DynamicObject productline = entry.getDynamicObject("productline");
                    DynamicObject material = entry.getDynamicObject("material");
                    // Only entries still lacking a product line are filled. A material missing
                    // from the query result gives a null product line id.
                    if(productline==null && material!=null){
                        entry.set("productline_id",materialIdAndProductLine.get(material.getLong("id")));
                    }
                }

            }
        }

        // 处理导入单据的物料分类
        List<DynamicObject> list = new ArrayList<>();
        // Gathers the imported bills so the helpers below can process them as one batch.
        for (DynamicObject info : costAdjustBill) {
            String billCreType = info.getString("billcretype");
            if ("import".equals(billCreType)) {
                list.add(info);
            }
        }
        DynamicObject[] importBills = list.toArray(new DynamicObject[0]);
        MaterialCategoryHandle.handle4Bill(importBills);

        MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
        // 组织_物料_默认核算维度值 的 map集合
        Map<String, Long> unionKeyAndStorageInvId = materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(importBills);
        // 批量获取禁止更新的核算维度
        Map<Object, String> storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper.getSDBNoUpdateInfoMap(unionKeyAndStorageInvId, "cal_costadjust_subentity", "entryentity");

        // The final pass handles only imported bills. It fills noupdatecalfields and recomputes
        // the amounts.
        for (DynamicObject info : costAdjustBill){
            String billCreType = info.getString("billcretype");
            if ("import".equals(billCreType)) {
                long costAccountId = 0L;
                Object costAccount = info.get("costAccount");
                if (costAccount instanceof Long) {
                    costAccountId = (Long) costAccount;
                }
                if (costAccount instanceof DynamicObject){
                    costAccountId = ((DynamicObject) costAccount).getLong("id");
                }
                // Reads the currency id cached for this account during the first pass.
                Long currencyId = costAccountCurrencyMap.get(costAccountId);
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId,"bd_currency");
                // The currency's amount precision is the scale used for every rounding below.
                int amtprecision = currency.getInt("amtPrecision");
                for (DynamicObject entry: info.getDynamicObjectCollection("entryentity")){
                    DynamicObject material = entry.getDynamicObject("material");
                    long materialId = material.getLong("id");
                    DynamicObject storageorgunit = entry.getDynamicObject("storageorgunit");
                    long storageOrgId = storageorgunit.getLong("id");
                    // 组织_物料_默认核算维度值 匹配key值
                    String curUnionKey = storageOrgId + "#" + materialId;
                    Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
                    String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
                    // Copies the non-updatable dimension string found for this org and material
                    // onto the entry.
                    entry.set("noupdatecalfields", noUpdateStr);

                    DynamicObjectCollection dys = entry.getDynamicObjectCollection("subentryentity");
                    // Entries with no sub-entries keep their existing adjustamt.
                    if (null == dys || dys.isEmpty()) {
                        continue;
                    }
                    BigDecimal totalAmount = BigDecimal.ZERO;
                    for (DynamicObject subentry:dys){
                        // Each sub-entry takes the material of its parent entry.
                        subentry.set("sub_material_id",materialId);
                        
                        // Each sub-entry amount is rounded half-up before it is added. This keeps
                        // the total equal to the sum of the stored rounded values. At precision 2,
                        // 1.005 becomes 1.01 and 2.004 becomes 2.00, so the total is 3.01.
                        BigDecimal subAdjustAmt = subentry.getBigDecimal("sub_adjustamt").setScale(amtprecision, RoundingMode.HALF_UP);
                        subentry.set("sub_adjustamt",subAdjustAmt);
                        totalAmount = totalAmount.add(subAdjustAmt);
                    }
                    // The entry's adjustamt becomes the sum of its rounded sub-entry amounts, at
                    // the same scale.
                    entry.set("adjustamt",totalAmount.setScale(amtprecision, RoundingMode.HALF_UP));
                }
            }
        }
    }
}
