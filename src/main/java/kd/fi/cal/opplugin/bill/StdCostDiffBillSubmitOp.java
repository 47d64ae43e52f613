/*
 * Submits standard cost difference bills through three hooks of the operation framework.
 * onPreparePropertys names the header, entry and sub-entry fields that the later steps read or
 * write, so they are loaded with the bills. onAddValidators registers a must-input validator and
 * an inline validator. The inline validator rejects a bill when its book date fails the
 * current-period check, when a material row has no cost carry-forward sub-entries or only zero
 * amounts, or when an auxiliary property value has the wrong number of keys.
 * beginOperationTransaction then rounds and rolls up amounts, fills the period and calculation
 * range, stamps the submitter, marks the entries, aborts on rows without a calculation range, and
 * stores no-update field lists on hand-created bills.
 */
package kd.fi.cal.opplugin.bill;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.opplugin.validator.CalBillMustInputValidator;

/**
 * <p>标准成本差异单提交操作插件
 */
public class StdCostDiffBillSubmitOp extends AbstractOperationServicePlugIn {


    /**
     * Sub-entry difference amount fields. Each name is the matching entry field in AMT_FIELDS with
     * a leading "d". dealPrecision strips that first character to find the entry field to total
     * into, so "ddiff_g" rolls into "diff_g".
     */
    private static final String[] SUB_AMT_FIELDS = {"ddiff_g","ddiff_h","ddiff_k","ddiff_p","ddiff_q","ddiff_r","ddiff_m","ddiff_s","ddiff_t","ddiff_c","ddiff_x","ddiff_w","ddiff_y",};
    /**
     * Entry-level difference amount fields whose rounded values sum into the entry's adjustamt.
     * For an entry that has sub-entries, dealPrecision overwrites them with the sub-entry column
     * totals.
     */
    private static final String[] AMT_FIELDS = {"diff_g","diff_h","diff_k","diff_p","diff_q","diff_r","diff_m","diff_s","diff_t","diff_c","diff_x","diff_w","diff_y",};
    /**
     * Fields named here are loaded into the bills handed to the validators and to
     * beginOperationTransaction. A field read or set further down should also appear in this list.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("srcsys");
        e.getFieldKeys().add("isupdatecost");
        e.getFieldKeys().add("entryentity.warehouse.isopenlocation");
        e.getFieldKeys().add("entryentity.material.isuseauxpty");
        e.getFieldKeys().add("entryentity.material.configproperties");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("createtype");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("entryentity.storageorgunit");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("entryentity.lot");
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.warehouse");
        e.getFieldKeys().add("entryentity.location");
        e.getFieldKeys().add("entryentity.assist");
        e.getFieldKeys().add("entryentity.project");
        e.getFieldKeys().add("entryentity.ownertype");
        e.getFieldKeys().add("entryentity.owner");
        e.getFieldKeys().add("entryentity.calrange");
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.caldimension");
        e.getFieldKeys().add("entryentity.signnum");
        e.getFieldKeys().add("entryentity.invbillid");
        e.getFieldKeys().add("entryentity.mversion");
        e.getFieldKeys().add("entryentity.adjustamt");

        e.getFieldKeys().add("entryentity.costdomainkey");
        e.getFieldKeys().add("entryentity.noupdatecalfields");

        e.getFieldKeys().add("entryentity.stocktype");
        //自定义核算维度
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        // Custom accounting dimension fields come from common settings at run time, so each one is
        // added under the entry prefix instead of being listed by name.
        for (String entryField : exFieldSet) {
            e.getFieldKeys().add("entryentity."+entryField);
        }

        e.getFieldKeys().add("entryentity.configuredcode");
        e.getFieldKeys().add("entryentity.tracknumber");
        e.getFieldKeys().add("entryentity.wbs");

        e.getFieldKeys().add("entryentity.profitcenter");
        e.getFieldKeys().add("entryentity.cprofitcenter");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("adminorg");
        e.getFieldKeys().add("entryentity.ecostcenter");
        e.getFieldKeys().add("entryentity.entrystatus");
        //子分录
        e.getFieldKeys().add("entryentity.subentryentity");
        e.getFieldKeys().add("costsubelement");
        e.getFieldKeys().add("costelement");

        e.getFieldKeys().add("sub_material");
        e.getFieldKeys().add("sub_currency");
        e.getFieldKeys().add("sub_adjustamt");

        // These thirteen sub-entry amounts match SUB_AMT_FIELDS. The zero-amount check reads them
        // and dealPrecision rounds and rewrites them.
        e.getFieldKeys().add("ddiff_g");
        e.getFieldKeys().add("ddiff_h");
        e.getFieldKeys().add("ddiff_k");
        e.getFieldKeys().add("ddiff_p");
        e.getFieldKeys().add("ddiff_q");
        e.getFieldKeys().add("ddiff_r");
        e.getFieldKeys().add("ddiff_m");
        e.getFieldKeys().add("ddiff_s");
        e.getFieldKeys().add("ddiff_t");
        e.getFieldKeys().add("ddiff_c");
        e.getFieldKeys().add("ddiff_x");
        e.getFieldKeys().add("ddiff_w");
        e.getFieldKeys().add("ddiff_y");

        e.getFieldKeys().add("entryentity.adjustamt");

        // These thirteen entry amounts match AMT_FIELDS. dealPrecision rounds them and replaces
        // them with sub-entry totals when the entry has sub-entries.
        e.getFieldKeys().add("entryentity.diff_g");
        e.getFieldKeys().add("entryentity.diff_h");
        e.getFieldKeys().add("entryentity.diff_k");
        e.getFieldKeys().add("entryentity.diff_p");
        e.getFieldKeys().add("entryentity.diff_q");
        e.getFieldKeys().add("entryentity.diff_r");
        e.getFieldKeys().add("entryentity.diff_m");
        e.getFieldKeys().add("entryentity.diff_s");
        e.getFieldKeys().add("entryentity.diff_t");
        e.getFieldKeys().add("entryentity.diff_c");
        e.getFieldKeys().add("entryentity.diff_x");
        e.getFieldKeys().add("entryentity.diff_w");
        e.getFieldKeys().add("entryentity.diff_y");

        e.getFieldKeys().add("currency");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalBillMustInputValidator());

        // The inline validator makes three passes over the batch: it gathers material ids, loads
        // the needed material data once from cache, then checks each bill. Row problems go to
        // addErrorMessage against that bill. A missing current period, a failed book date check or
        // an unparsable auxiliary value throws instead and stops the whole batch.
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] billInfos = this.getDataEntities();

                final Map<Long, Set<Long>> storMaterialsMap = new HashMap<>(16);
                Set<Long> materialIds = new HashSet<>(16);

                // 按库存组织收集物料
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    if (entrys != null) {
                        for (DynamicObject row : entrys) {
                            // Only rows with both a storage organization and a material go on, so
                            // materialIds collects the distinct material ids that are loaded in
                            // one cached call further down.
                            if (row.get("storageorgunit") == null || row.get("material") == null) {
                                continue;
                            }
                            Long storageorgunitId = row.getLong("storageorgunit.id");
                            Long materialId = row.getLong("material.id");
                            materialIds.add(materialId);
                            if (storageorgunitId == null || materialId == null) {
                                continue;
                            }
                            Set<Long> materials = storMaterialsMap.get(storageorgunitId);
                            if (materials == null) {
                                Set<Long> set = new HashSet<>();
                                set.add(materialId);
                                storMaterialsMap.put(storageorgunitId, set);
                            }
                            else {
                                materials.add(materialId);
                            }
                        }
                    }
                }

                // key=库存组织id_物料id val=是否启用批号
                Map<String, Boolean> enableMap = new HashMap<>();
                for (Map.Entry<Long, Set<Long>> entry : storMaterialsMap.entrySet()) {
                    long stoId = entry.getKey().longValue();
                    Set<Long> matIds = entry.getValue();
                    QFilter qFilter = new QFilter("masterid", "in", matIds);
                    DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", stoId, qFilter, "id,masterid,enablelot");
                    for (DynamicObject dynamicObject : stockMaterialInfos) {
                        Object matereial = dynamicObject.get("masterid");
                        if (matereial instanceof DynamicObject) {
                            matereial = ((DynamicObject)matereial).getLong("id");
                        }
                        String key = String.valueOf(stoId) + "_" + matereial;
                        boolean enable = dynamicObject.getBoolean("enablelot");
                        if (enableMap.get(key) == null) {
                            enableMap.put(key, enable);
                        }
                    }
                }

                List<String> selectKeys = new ArrayList<>(16);
                selectKeys.add("isuseauxpty");
                selectKeys.add("name");
                selectKeys.add("auxptyentry");
                // The sub entity type is limited to these three keys, so the cached load returns
                // only the auxiliary property flag, the name and the auxiliary property entries.
                // The resulting map is keyed by material primary key, which matches the getPkValue
                // lookup per row.
                MainEntityType subType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_material", selectKeys);
                // 按物料id从缓存加载物料
                Map<Object, DynamicObject> materialInfoMap = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), subType);

                // 校验记账日期及物料分录
                Map<Long, DynamicObject> costAccount2CurPeriodMap = new HashMap<>(16);
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();

                    Date bookdate = bill.getDate("bookdate");

                    DynamicObject costaccount = bill.getDynamicObject("costaccount");

                    // A bill without a cost account skips every check below, including all of its
                    // row checks.
                    if (costaccount == null) {
                        continue;
                    }
                    Long costaccountId = costaccount.getLong("id");
                    // Periods are cached by cost account id, so bills sharing an account cause
                    // only one current-period lookup per batch.
                    DynamicObject period = costAccount2CurPeriodMap.get(costaccountId);
                    if (period == null) {
                        period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                        costAccount2CurPeriodMap.put(costaccountId, period);
                    }
                    // A null period means the account has no current period, which the message
                    // ties to unfinished initialization. Throwing here fails every bill in the
                    // batch, not just this one.
                    if (period == null) {
                        throw new KDBizException(ResManager.loadKDString("成本账簿未结束初始化。", "CostAdjustBillSubmitOp_0",
                                "fi-cal-opplugin", new Object[0]));
                    }
                    Date beginDate = period.getDate("begindate");
                    // The message states that the book date may not be earlier than the start date
                    // of the account's current period. When compareDate returns false, the
                    // exception aborts the whole operation.
                    boolean compareDate = DateUtils.compareDate(bookdate, beginDate);
                    if (!compareDate) {
                        throw new KDBizException(ResManager.loadKDString("标准成本差异单单据记账日期不能小于此成本账簿的当期期间起始日期。", "CostAdjustBillSubmitOp_8",
                                "fi-cal-opplugin", new Object[0]));
                    }

                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    int size = entrys.size();
                    // Row numbers used in messages are one-based positions in the entry
                    // collection, so index 0 is reported as row 1.
                    for (int i = 0; i < size; i++) {
                        int rowNumber = i + 1;
                        DynamicObject entryInfo = entrys.get(i);
                        // Rows without a material are skipped by all the checks that follow.
                        if (entryInfo.getDynamicObject("material") == null) {
                            continue;
                        }

                        DynamicObjectCollection subentryentitys = entryInfo.getDynamicObjectCollection("subentryentity");
                        // Each material row needs at least one cost carry-forward sub-entry. This
                        // only records an error, so the remaining checks on the row still run.
                        if (null == subentryentitys || subentryentitys.isEmpty()) {
                            this.addErrorMessage(billInfo,
                                    ResManager.loadKDString("单据的物料明细必须至少有一条成本结转明细分录。", "StdCostDiffBillImportValidator_1", "fi-cal-opplugin", new Object[0]));
                        }

                        // 校验成本结转金额不能都为0或null
                        boolean subentryentityAllZero = true;
                        // The flag starts true, and any single non-null, nonzero amount in any
                        // field of any sub-entry clears it. The break leaves only that sub-entry's
                        // field loop. A row whose thirteen fields are 0 or null in every sub-entry
                        // gets one error; a single ddiff_k of 0.01 lets it pass.
                        for (DynamicObject subentryentity : subentryentitys) {
                            for (String subamtfield : SUB_AMT_FIELDS) {
                                BigDecimal amtField = subentryentity.getBigDecimal(subamtfield);
                                if (amtField != null && amtField .compareTo(BigDecimal.ZERO) != 0) {
                                    subentryentityAllZero = false;
                                    break;
                                }
                            }
                        }
                        if (subentryentityAllZero) {
                            this.addErrorMessage(billInfo,
                                    ResManager.loadKDString("单据的全部成本结转明细的金额不能同时为空或者0。", "StdCostDiffBillImportValidator_3", "fi-cal-opplugin", new Object[0]));
                        }

                        Object materialID = entryInfo.getDynamicObject("material").getPkValue();
                        // 校验物料是否启用了辅助属性控制
                        String storageorgunit = entryInfo.getString("storageorgunit.id");
                        // Rows without a storage organization id skip the auxiliary property check
                        // entirely.
                        if (StringUtils.isEmpty(storageorgunit)) {
                            continue;
                        }
                        StringBuilder sBuilder = new StringBuilder(32);
                        sBuilder.append(storageorgunit);
                        sBuilder.append('_');
                        sBuilder.append(materialID);

                        Object assist = entryInfo.get("assist");
                        DynamicObject materialInfo = materialInfoMap.get(materialID);
                        // The auxiliary property check applies only when all of these hold: the
                        // material was found in the cache, isuseauxpty is set, the material has at
                        // least one auxiliary property entry, and the row has an assist value.
                        if (materialInfo != null) {
                            boolean isisuseauxpty = materialInfo.getBoolean("isuseauxpty");
                            if (isisuseauxpty) {
                                DynamicObjectCollection auxCol = materialInfo.getDynamicObjectCollection("auxptyentry");
                                if (auxCol == null || auxCol.size() == 0 || assist == null) {
                                    continue;
                                }

                                String auxValue = ((DynamicObject)assist).get("value").toString();
                                try {
                                    // The assist value is JSON text. Its parsed map must have
                                    // exactly as many keys as the material has auxiliary property
                                    // entries. For example, a material with three entries and a
                                    // value holding two keys gets the missing auxiliary property
                                    // error for that row number.
                                    Map<String, Object> map = (Map<String, Object>)JSONUtils.cast(auxValue, HashMap.class);
                                    int billAuxSize = map.size();
                                    if (auxCol.size() != billAuxSize) {
                                        String content = String.format(
                                                ResManager.loadKDString("请输入“物料明细”第%1$s行“辅助属性”。", "CostAdjustBillSubmitOp_13",
                                                        "fi-cal-opplugin", new Object[0]),
                                                rowNumber);
                                        this.addErrorMessage(billInfo, content);
                                    }
                                }
                                catch (IOException e) {
                                    // A parse failure becomes a business exception carrying the
                                    // parser's message, which aborts the whole batch rather than
                                    // flagging one bill.
                                    String content =
                                            String.format(ResManager.loadKDString("解析辅助属性值异常%1$s", "CostAdjustBillSubmitOp_14", "fi-cal-opplugin",
                                                    new Object[0]), e.getMessage());
                                    throw new KDBizException(content);
                                }
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * Runs inside the operation transaction after validation. The order matters: amounts are
     * rounded and rolled up first, then the helper fills each bill's period and calculation range.
     * Missing calculation ranges are checked only after that, so a range the helper could not
     * resolve stops the operation before any no-update fields are written.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] costAdjustBill = e.getDataEntities();
        // 处理精度
        dealPrecision(costAdjustBill);
        // One helper instance is built over the whole batch, and the same array is passed to it
        // again for each step.
        CostAdjustBillOpHelper helper = new CostAdjustBillOpHelper(costAdjustBill);
        // 处理单据期间值
        helper.handleBillPeriod(costAdjustBill);
        // 处理单据核算范围
        helper.handleBillCalRange(costAdjustBill);
        // The current user is loaded once and shared by every bill in the batch.
        DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
        for (DynamicObject info : costAdjustBill) {
            // The last-update user and time are set only for the "submit" operation key. Other
            // keys routed to this plugin still get the entry status, the sequence renumbering and
            // the checks below.
            if ("submit".equals(e.getOperationKey())) {
                info.set("lastupdateuser",userDyc);
                info.set("lastupdatetime",new Date());
                info.set("bookdate",info.get("bookdate"));
            }

            // 更新分录状态
            for (DynamicObject entryDyc : info.getDynamicObjectCollection("entryentity")) {
                // Every entry row is marked with status "B", whatever the operation key.
                entryDyc.set("entrystatus","B");
            }
        }
        // Errors for all bills are collected into one message, so the user sees every failing bill
        // at once instead of only the first.
        StringBuilder msg = new StringBuilder();
        for (DynamicObject info : costAdjustBill) {
            String billnum = info.getString("billno");
            Set<String> seqs = new HashSet<>(16);
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject entryRow = entry.get(i);
                int rowNum = i + 1;
                // A calculation range counts as missing when it is null or its string form is "0".
                Object calrangeid = entryRow.get("calrange");
                // seq is rewritten to the one-based position before the check, so the reported row
                // numbers match the saved sequence.
                entryRow.set("seq",rowNum);
                // 记录未找到核算范围的分录行号
                if (calrangeid == null || "0".equals(calrangeid.toString())) {
                    seqs.add(rowNum + "");
                }

            }
            if (!seqs.isEmpty()) {
                String s = ResManager.loadKDString("单据“%1$s”第%2$s行分录未找到核算范围。", "CostAdjustBillSubmitOp_23", "fi-cal-opplugin", new Object[0]);
                // At most ten row numbers per bill are joined with commas, in no fixed order, and
                // each bill's line ends with a line break. For example, a bill missing ranges on
                // rows 2 and 5 yields one line naming its bill number and those two rows.
                String errorMsg = String.format(s + "\r\n", billnum,
                    String.join(",", seqs.stream().limit(10).collect(Collectors.toSet())));
                msg.append(errorMsg);
            }

        }
        // The exception is thrown only after all bills were scanned, so when any bill has a row
        // without a calculation range, no bill gets its no-update fields filled.
        if (msg.length() > 0) {
            throw new KDBizException(msg.toString());
        }

        // 筛选出手工创建的单据
        List<DynamicObject> list = new ArrayList<>();
        // Only bills whose createtype equals the HAND value are handed to the no-update helper.
        for (DynamicObject bill : costAdjustBill) {
            String billsrctype = bill.getString("createtype");
            if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(billsrctype)) {
                list.add(bill);
            }
        }
        // 将符合条件的DynamicObject集合转换为数组
        DynamicObject[] handCreateBills = list.toArray(new DynamicObject[0]);


        MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper =new MaterialNoUpdateFieldHelper();

        // The first map is keyed by the storage organization id and material id joined with "#"
        // and gives an inventory info id. The second maps that id to the text stored in
        // noupdatecalfields, using the cal_costadjust_subentity entity and its entryentity.
        Map<String, Long> unionKeyAndStorageInvId =  materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(handCreateBills);
        Map<Object, String> storageInvIdAndNoUpdateStr =  materialNoUpdateFieldHelper.getSDBNoUpdateInfoMap(unionKeyAndStorageInvId,"cal_costadjust_subentity","entryentity");
        for (DynamicObject info : costAdjustBill) {
            String billsrctype = info.getString("createtype");
            // This is the same HAND test used to build handCreateBills, so the rows updated here
            // are the ones whose keys were sent to the helper.
            if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(billsrctype)) {
                for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
                    DynamicObject material = entry.getDynamicObject("material");
                    long materialId = material.getLong("id");
                    DynamicObject storageorgunit = entry.getDynamicObject("storageorgunit");
                    long storageOrgId = storageorgunit.getLong("id");
                    // The key must be built exactly as storageOrgId#materialId to match the
                    // helper's map. Both ids are read from every entry row of a hand-created bill.
                    String curUnionKey = storageOrgId + "#" + materialId;
                    Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
                    String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
                    // The looked-up text replaces whatever noupdatecalfields the row held before.
                    entry.set("noupdatecalfields",noUpdateStr);
                }

            }

        }
    }

    /**
     * 处理精度：按币别金额精度处理分录及子分录的差异金额，有子分录时以子分录汇总回写分录
     * @param costAdjustBill 标准成本差异单
     */
    private void dealPrecision(DynamicObject[] costAdjustBill) {
        // Bills without a currency are left unchanged. Otherwise the currency's amtprecision sets
        // the number of decimals for every amount on the bill.
        for (DynamicObject billDyc : costAdjustBill) {
            DynamicObject currencyDyc = billDyc.getDynamicObject("currency");
            if (currencyDyc != null) {
                int amtPrecision = currencyDyc.getInt("amtprecision");
                DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryDyc : entryDycs) {
                    // Each entry field is rounded half-up to that precision and written back, and
                    // adjustamt becomes the sum of the rounded values. At precision 2, diff_g
                    // 1.005 and diff_h 2.004 become 1.01 and 2.00, giving adjustamt 3.01.
                    BigDecimal entryAdjAmtSum = BigDecimal.ZERO;
                    for (String amt_field : AMT_FIELDS) {
                        BigDecimal entryAmtFieldAmt = entryDyc.getBigDecimal(amt_field);
                        entryAmtFieldAmt = entryAmtFieldAmt.setScale(amtPrecision,RoundingMode.HALF_UP);
                        entryDyc.set(amt_field,entryAmtFieldAmt);

                        entryAdjAmtSum = entryAdjAmtSum.add(entryAmtFieldAmt);
                    }
                    entryDyc.set("adjustamt", entryAdjAmtSum);

                    // Each sub-entry field is rounded the same way. Its rounded value adds to that
                    // sub-entry's sub_adjustamt and to the column total for the matching entry
                    // field. Each sub_adjustamt in turn adds to allSubNewCostSum.
                    DynamicObjectCollection subEntryDycs = entryDyc.getDynamicObjectCollection("subentryentity");
                    BigDecimal allSubNewCostSum = BigDecimal.ZERO;
                    Map<String, BigDecimal> entryFieldDiffAmtMap = new HashMap<>(16);
                    for (DynamicObject subEntryDyc : subEntryDycs) {
                        BigDecimal subAdjAmt = BigDecimal.ZERO;
                        for (String sub_amt_field : SUB_AMT_FIELDS) {
                            BigDecimal subDiffAmt = subEntryDyc.getBigDecimal(sub_amt_field);
                            subDiffAmt = subDiffAmt.setScale(amtPrecision,RoundingMode.HALF_UP);
                            subEntryDyc.set(sub_amt_field,subDiffAmt);

                            subAdjAmt = subAdjAmt.add(subDiffAmt);
                            // substring(1) turns a sub-entry field such as "ddiff_q" into the
                            // entry field "diff_q", so the map is keyed by entry field name.
                            String entryDiffField = sub_amt_field.substring(1);
                            BigDecimal curEntryDiffAmt = entryFieldDiffAmtMap.computeIfAbsent(entryDiffField, (k) -> BigDecimal.ZERO);
                            curEntryDiffAmt = curEntryDiffAmt.add(subDiffAmt);
                            entryFieldDiffAmtMap.put(entryDiffField,curEntryDiffAmt);
                        }
                        subEntryDyc.set("sub_adjustamt",subAdjAmt);
                        allSubNewCostSum = allSubNewCostSum.add(subAdjAmt);
                    }
                    // The rounded entry values from above survive only for entries without
                    // sub-entries. For example, two sub-entries with ddiff_g 1.234 and 2.345 at
                    // precision 2 round to 1.23 and 2.35, so the entry's diff_g becomes 3.58
                    // whatever it held before.
                    if (subEntryDycs.size() > 0){
                        // 只处理有子分录的分录：以子分录汇总覆盖分录金额
                        for (Map.Entry<String, BigDecimal> entry : entryFieldDiffAmtMap.entrySet()) {
                            entryDyc.set(entry.getKey(),entry.getValue());
                        }
                        // allSubNewCostSum equals the sum of the column totals just written, so
                        // adjustamt stays equal to the sum of the thirteen entry amount fields.
                        entryDyc.set("adjustamt", allSubNewCostSum);
                    }
                }
            }
        }
    }
}
