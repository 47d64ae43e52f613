/*
 * Submit-operation logic for initial cost bills (cal_initbill). Before the transaction, it fills
 * missing stock-in dates from the book date. When the cost account has no cost elements enabled,
 * it also copies main-entry amounts into every sub-entry. Inside the transaction it checks profit
 * centers and rounds amounts to the local currency precision, re-deriving prices where they
 * change. It then stamps the last updater on submit, marks entries as status B, and writes the
 * no-update field string on hand-entered bills. onPreparePropertys lists the fields these steps
 * and the validators read, so the framework loads them.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.InitCalBillHelper;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.opplugin.validator.CalBillMustInputValidator;
import kd.fi.cal.opplugin.validator.InitCalBillSubmitValidator;

/**
 * <p>提交
 */
public class InitCalBillSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Registers the validators. The first receives a flag saying whether the operation option
     * carries the variable notcheckmatinvinfo.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InitCalBillSubmitValidator(operateOption.containsVariable("notcheckmatinvinfo")));
        e.addValidator(new CalBillMustInputValidator());
    }

    /**
     * Runs before the transaction and edits the in-memory bills, so the later rounding step works
     * on the values copied here.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject entity : dataEntities) {
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entryentity");
            Date bookDate = entity.getDate("bookdate");
            for (DynamicObject entry : entrys) {
                Date stockInDate = entry.getDate("stockindate");
                // An entry without a stock-in date takes the bill's book date; if the book date is
                // also null, the entry stays null.
                if(stockInDate == null){
                    entry.set("stockindate",bookDate);
                }
            }
            //成本账簿未启用成本要素时，子分录金额取主分录
            DynamicObject costAccount = entity.getDynamicObject("costaccount");
            // Applies only when a cost account is set and the parameter lookup for its id reports
            // no cost elements. Every sub-entry is then overwritten with the parent entry's
            // values, so sub-entries mirror the main entry.
            if (costAccount != null && !ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"))) {
                boolean enableStd = costAccount.getBoolean("enablestandardcost");
                for (DynamicObject entry : entrys) {
                    DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
                    // isStd combines the account's standard-cost flag with the entry's
                    // accounttype. The three difference fields are copied only for standard-cost
                    // entries; otherwise the sub-entry difference fields keep their values.
                    boolean isStd = InitCalBillHelper.isStd(enableStd, entry.getString("accounttype"));
                    for (DynamicObject subEntry : subEntryColl) {
                        subEntry.set("sub_amount",entry.getBigDecimal("amount"));
                        subEntry.set("sub_price",entry.getBigDecimal("price"));
                        subEntry.set("sub_yearincost",entry.getBigDecimal("yearincost"));
                        subEntry.set("sub_yearissuecost",entry.getBigDecimal("yearissuecost"));
                        if(isStd){
                            subEntry.set("sub_costdiff",entry.getBigDecimal("costdiff"));
                            subEntry.set("sub_yearincostdiff",entry.getBigDecimal("yearincostdiff"));
                            subEntry.set("sub_yearissuecostdiff",entry.getBigDecimal("yearissuecostdiff"));
                        }
                    }
                }
            }

        }
    }

    /**
     * Runs inside the transaction. checkProfit runs first, so a missing profit center throws
     * KDBizException before any field is changed. Rounding follows, then stamping and the
     * no-update strings.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        checkProfit(dataEntities);
        //处理精度
        dealPrecision(dataEntities);
        // The current user is loaded once as a bos_user object and reused for every bill in the
        // batch.
        DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
        for (DynamicObject dataEntity : dataEntities) {
            //提交才设最后更新人或更新时间
            if ("submit".equals(e.getOperationKey())) {
                dataEntity.set("lastupdateuser", userDyc);
                dataEntity.set("lastupdatetime", new Date());
            }
            for (DynamicObject entryDyc : dataEntity.getDynamicObjectCollection("entryentity")) {
                // Every entry's entrystatus becomes B, whatever the operation key.
                entryDyc.set("entrystatus","B");
            }
        }
        //只有手工录入的单据参与更新不允许更新的字段
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            Long bizbillid = dataEntity.getLong("bizbillid");
            // A null or zero bizbillid means the bill has no source business bill, so it counts as
            // hand-entered.
            if(bizbillid == null || bizbillid == 0){
                list.add(dataEntity);
            }
        }
        DynamicObject[] handBills = list.toArray(new DynamicObject[0]);
        MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
        //库存组织#物料 -> 存货信息id
        Map<String,Long> unionKeyAndStorageInvId = materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(handBills);
        // Maps each inventory-info id to the string of fields that may not be updated, for entity
        // cal_initbill and its entryentity.
        Map<Object,String> storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper.getSDBNoUpdateInfoMap(unionKeyAndStorageInvId,"cal_initbill","entryentity");
        for (DynamicObject info : dataEntities) {
            Long bizbillid = info.getLong("bizbillid");
            // Bills with a source bill are skipped, so their noupdatecalfields keep the loaded
            // value.
            if(bizbillid != null && bizbillid != 0){
                continue;
            }
            for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
                DynamicObject material = entry.getDynamicObject("material");
                long materialId = material.getLong("id");
                DynamicObject storageorgunit = entry.getDynamicObject("storageorgunit");
                long storageOrgId = storageorgunit.getLong("id");
                // The key must use the same format as the first map, e.g. storage org 100 and
                // material 200 give "100#200".
                String curUnionKey = storageOrgId + "#" + materialId;
                Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
                // A key or id not found in the maps gives null, so noupdatecalfields is then set
                // to null.
                String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);

                entry.set("noupdatecalfields",noUpdateStr);
            }
        }
    }

    /**
     * 利润中心校验：主组织已启用利润中心时，分录必须录入利润中心。
     * 利润中心不在分录上的单据不校验。
     */
    private void checkProfit(DynamicObject[] billDycs) {
        // Looked up in this operation's bill metadata; the result is null when the entity has no
        // profitcenter field.
        IDataEntityProperty profitCenter = billEntityType.findProperty("profitcenter");
        boolean isBillEmpty = billDycs == null || billDycs.length < 1;
        boolean isNotEntryField = profitCenter == null || !(profitCenter.getParent() instanceof EntryType);
        String mainOrgKey = billEntityType.getMainOrg();
        // Nothing is checked when there are no bills, when the field is absent or sits on the
        // header, or when the entity defines no main org.
        if (isBillEmpty || isNotEntryField || StringUtils.isEmpty(mainOrgKey)) {
            return;
        }
        // Distinct main-org ids are collected so the remote service is called once for the whole
        // batch.
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject billDyc : billDycs) {
            long orgId = CommonUtils.getBaseId(billDyc,mainOrgKey);
            orgIds.add(orgId);
        }
        // The remote business service returns a map from org id to whether profit centers are
        // enabled for that org.
        Map<Long, Boolean> orgEnableProMap = (Map<Long, Boolean>) DispatchServiceHelper.
                invokeBizService("fi", "cal", "ProfitCenterService", "batchEnableProfitCenter",
                        new Object[]{new ArrayList<>(orgIds)});
        StringBuilder msgSb = new StringBuilder();
        String profitMsg = ResManager.loadKDString("第%1$s行取不到利润中心，请确认。", "CostAdjustBillSubmitOp_32", "fi-cal-opplugin");
        for (DynamicObject billDyc : billDycs) {
            Long curOrgId = CommonUtils.getBaseId(billDyc,mainOrgKey);
            Boolean curEnablePro = orgEnableProMap.get(curOrgId);
            // Bills whose org is missing from the map or mapped to false are not checked.
            if (curEnablePro == null || !curEnablePro) {
                continue;
            }
            StringBuilder curBillMsgSb = new StringBuilder();
            // The entry collection is taken from the property's parent entry type, so the check
            // follows whichever entry holds the field.
            String entryName = profitCenter.getParent().getName();
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection(entryName);
            for (DynamicObject entryDyc : entryDycs) {
                // A row counts as empty when it has no referenced object or its id is zero.
                boolean isProfitEmpty = entryDyc.getDynamicObject("profitcenter") == null ||
                        entryDyc.getLong("profitcenter_id") == 0L;
                if (isProfitEmpty) {
                    // Each empty row adds one line: the bill number, a colon, then the message
                    // with that row's seq, e.g. row 3.
                    curBillMsgSb.append(billDyc.getString("billno")).append("：");
                    String entryProfitMsg = String.format(profitMsg,entryDyc.getInt("seq"));
                    curBillMsgSb.append(entryProfitMsg).append("\r\n");
                }
            }
            if(curBillMsgSb.length() > 0){
                msgSb.append(curBillMsgSb);
            }
        }
        // All bills are scanned before throwing, so one exception lists every missing row in the
        // batch and stops the operation.
        if(msgSb.length() > 0){
            throw new KDBizException(msgSb.toString());
        }
    }

    /**
     * 效率，检验规则需要哪些字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the field keys that this plugin, its validators and the helpers read, so they are
        // loaded into the data entities.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity.warehouse.isopenlocation");
        e.getFieldKeys().add("entryentity.material.isuseauxpty");
        e.getFieldKeys().add("entryentity.material.configproperties");

        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("costaccount.calpolicy");
        e.getFieldKeys().add("costaccount.calsystem");

        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("localcurrency");
        e.getFieldKeys().add("bizbillid");

        e.getFieldKeys().add("entryentity.configuredcode");
        e.getFieldKeys().add("entryentity.tracknumber");
        e.getFieldKeys().add("entryentity.wbs");
        e.getFieldKeys().add("entryentity.profitcenter");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("entryentity.ispresent");
        e.getFieldKeys().add("entryentity.amount");
        e.getFieldKeys().add("costaccount.calpolicy.exratetable");
        e.getFieldKeys().add("entryentity.id");
        // Each balance dimension field from CalBalanceModelHelper is added under entryentity only
        // when cal_initbill defines it at entry level; header-level dimensions are not added here.
        MainEntityType initCalEntityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        Set<String> dimFieldSet = CalBalanceModelHelper.getDimField();
        for (String dimField : dimFieldSet) {
            if(initCalEntityType.findProperty(dimField).getParent() instanceof EntryType){
                e.getFieldKeys().add("entryentity."+dimField);
            }
        }
        e.getFieldKeys().add("entryentity.stockInDate");

        e.getFieldKeys().add("entryentity.baseunit");
        e.getFieldKeys().add("entryentity.baseqty");
        e.getFieldKeys().add("entryentity.price");
        e.getFieldKeys().add("entryentity.amount");
        e.getFieldKeys().add("entryentity.yearinqty");
        e.getFieldKeys().add("entryentity.yearincost");
        e.getFieldKeys().add("entryentity.yearincostdiff");
        e.getFieldKeys().add("entryentity.yearissueqty");
        e.getFieldKeys().add("entryentity.yearissuecost");
        e.getFieldKeys().add("entryentity.yearissuecostdiff");
        e.getFieldKeys().add("entryentity.calrange");
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.caldimension");
        e.getFieldKeys().add("entryentity.costdiff");
        e.getFieldKeys().add("entryentity.createtype");
        e.getFieldKeys().add("entryentity.storageorgunit");
        e.getFieldKeys().add("entryentity.bizbillentryid");
        e.getFieldKeys().add("entryentity.costdomainkey");
        e.getFieldKeys().add("entryentity.stocktype");
        e.getFieldKeys().add("costelement");
        e.getFieldKeys().add("costsubelement");
        e.getFieldKeys().add("sub_price");
        e.getFieldKeys().add("sub_baseqty");
        e.getFieldKeys().add("sub_amount");
        e.getFieldKeys().add("sub_costdiff");
        e.getFieldKeys().add("sub_yearinqty");
        e.getFieldKeys().add("sub_yearincost");
        e.getFieldKeys().add("sub_yearincostdiff");
        e.getFieldKeys().add("sub_yearissueqty");
        e.getFieldKeys().add("sub_yearissuecost");
        e.getFieldKeys().add("sub_yearissuecostdiff");
        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("entryentity.owner");
        e.getFieldKeys().add("entryentity.ecostcenter");
        e.getFieldKeys().add("entryentity.warehouse");
        e.getFieldKeys().add("entryentity.location");
        e.getFieldKeys().add("entryentity.noupdatecalfields");


    }

    //处理精度
    private void dealPrecision(DynamicObject[] initBill) {
        // Rounds amounts HALF_UP to the amtprecision of the bill's localcurrency. Bills without a
        // local currency are left untouched.
        for (DynamicObject billDyc : initBill) {
            DynamicObject currencyDyc = billDyc.getDynamicObject("localcurrency");
            if(currencyDyc == null){
                continue;
            }
            int amtPrecision = currencyDyc.getInt("amtprecision");
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entryDycs) {
                //相关金额处理精度
                BigDecimal entryAmt = entryDyc.getBigDecimal("amount");
                // The amount before rounding is kept so the price is re-derived only when rounding
                // or the sub-entry sum changes it.
                BigDecimal oldEntryAmt = entryDyc.getBigDecimal("amount");
                entryAmt = entryAmt.setScale(amtPrecision,RoundingMode.HALF_UP);
                entryDyc.set("amount",entryAmt);

                BigDecimal costDiff = entryDyc.getBigDecimal("costdiff");
                // costdiff is rounded to the same precision but has no dependent price.
                costDiff = costDiff.setScale(amtPrecision,RoundingMode.HALF_UP);
                entryDyc.set("costdiff",costDiff);

                DynamicObjectCollection subEntryDycs = entryDyc.getDynamicObjectCollection("subentryentity");
                BigDecimal allSubAmtSum = BigDecimal.ZERO, allSubDiffSum = BigDecimal.ZERO;
                for (DynamicObject subEntryDyc : subEntryDycs) {
                    BigDecimal subAmt = subEntryDyc.getBigDecimal("sub_amount");
                    BigDecimal oldSubAmt = subEntryDyc.getBigDecimal("sub_amount");
                    subAmt = subAmt.setScale(amtPrecision,RoundingMode.HALF_UP);

                    BigDecimal subDiff = subEntryDyc.getBigDecimal("sub_costdiff");
                    subDiff = subDiff.setScale(amtPrecision,RoundingMode.HALF_UP);
                    subEntryDyc.set("sub_amount",subAmt);
                    subEntryDyc.set("sub_costdiff",subDiff);
                    //如果子分录金额有变化，反算单价
                    boolean subAmtChange = oldSubAmt.compareTo(subAmt) != 0;
                    // Sub-entry prices divide by the parent entry's baseqty. A zero quantity
                    // leaves the price unchanged and avoids division by zero.
                    BigDecimal baseQty = entryDyc.getBigDecimal("baseqty");
                    boolean qtyNotZero = baseQty.compareTo(BigDecimal.ZERO) != 0;
                    if(subAmtChange && qtyNotZero){
                        BigDecimal newPrice = subAmt.divide(baseQty,10,RoundingMode.HALF_UP);
                        subEntryDyc.set("sub_price",newPrice);
                    }

                    // The sums use the rounded values, so the totals match what was stored on the
                    // sub-entries.
                    allSubAmtSum = allSubAmtSum.add(subAmt);
                    allSubDiffSum = allSubDiffSum.add(subDiff);
                }
                // With sub-entries, the main amount and costdiff are replaced by the sums of the
                // rounded sub-entry values, e.g. 10.01 + 5.00 = 15.01. With no sub-entries, the
                // rounded main values stand.
                if(subEntryDycs.size() > 0){
                    //如果有子分录，则主分录金额取子分录总和
                    entryDyc.set("amount",allSubAmtSum);
                    entryDyc.set("costdiff",allSubDiffSum);
                }

                BigDecimal newEntryAmt = entryDyc.getBigDecimal("amount");
                //如果主分录金额有变化，反算单价
                boolean entryAmtChange = oldEntryAmt.compareTo(newEntryAmt) != 0;
                BigDecimal baseQty = entryDyc.getBigDecimal("baseqty");
                boolean qtyNotZero = baseQty.compareTo(BigDecimal.ZERO) != 0;
                if(entryAmtChange && qtyNotZero){
                    BigDecimal newPrice = newEntryAmt.divide(baseQty,10,RoundingMode.HALF_UP);
                    entryDyc.set("price",newPrice);
                }

            }
        }
    }
}
