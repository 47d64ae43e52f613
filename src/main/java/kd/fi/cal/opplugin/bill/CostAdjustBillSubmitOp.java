/*
 * Submit-operation plugin for cost adjustment bills: it names the fields to load, validates each
 * bill, then prepares the bills for saving. The framework runs onPreparePropertys first, then the
 * validators from onAddValidators, then beginOperationTransaction. The inline validator checks the
 * cost account's current period, the book date, auxiliary-property completeness, and that each
 * entry's sub-entry adjustment amounts match it. The transaction step rounds amounts to the
 * currency precision and fills period and calculation range through CostAdjustBillOpHelper. It
 * then stamps submit data, renumbers rows, fails on rows without a calculation range, and fills
 * no-update fields on hand-created bills.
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.opplugin.validator.CalBillMustInputValidator;

/**
 * 成本调整单提交操作
 */
public class CostAdjustBillSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Every field read later in validate, dealPrecision or beginOperationTransaction is named here
     * so it is loaded with the bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isupdatecost");
        e.getFieldKeys().add("entryentity.warehouse.isopenlocation");
        e.getFieldKeys().add("entryentity.material.isuseauxpty");
        e.getFieldKeys().add("entryentity.material.configproperties");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("difftype");
        e.getFieldKeys().add("createtype");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("entryentity.storageorgunit");
        e.getFieldKeys().add("difftype");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("srcsys");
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
        // Extra entry fields from CommonSettingHelper are added under the entry prefix, so a
        // returned name x is loaded as entryentity.x.
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        for (String entryField : exFieldSet) {
            e.getFieldKeys().add("entryentity." + entryField);
        }
        e.getFieldKeys().add("entryentity.configuredcode");
        e.getFieldKeys().add("entryentity.tracknumber");
        e.getFieldKeys().add("entryentity.wbs");
        e.getFieldKeys().add("entryentity.profitcenter");
        e.getFieldKeys().add("entryentity.cprofitcenter");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("sub_adjustamt");
        e.getFieldKeys().add("adminorg");
        e.getFieldKeys().add("entryentity.ecostcenter");
        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("currency");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Problems found per row are collected with addErrorMessage, so one bill can report
        // several rows. A missing current period, a too-early book date or an unreadable auxiliary
        // value instead throws and stops the whole validation.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billInfos = this.getDataEntities();
                // The first pass gathers material ids from every bill into one set, so duplicates
                // collapse and all material data is loaded in a single cached batch below.
                Set<Long> materialIds = new HashSet<>(16);
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    if (entrys != null) {
                        for (DynamicObject entry : entrys) {
                            if (entry.get("material") == null) {
                                continue;
                            }
                            Long materialId = entry.getLong("material.id");
                            materialIds.add(materialId);
                        }
                    }
                }
                List<String> selectKeys = new ArrayList<>(16);
                selectKeys.add("isuseauxpty");
                selectKeys.add("name");
                selectKeys.add("auxptyentry");
                // Only isuseauxpty, name and auxptyentry are loaded for materials, which is all
                // the auxiliary-property check needs.
                MainEntityType subType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_material", selectKeys);
                Map<Object, DynamicObject> materialInfoMap = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), subType);
                // The current period is cached per cost account, so several bills on the same
                // account call PeriodHelper once.
                Map<Long, DynamicObject> costAccount2CurPeriodMap = new HashMap<>(16);
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    String srcsys = bill.getString("srcsys");
                    String difftype = bill.getString("difftype");
                    String diffType = bill.getString("difftype");
                    Date bookdate = bill.getDate("bookdate");
                    DynamicObject costaccount = bill.getDynamicObject("costaccount");
                    // A bill without a cost account skips every check in this validator.
                    if (costaccount == null) {
                        continue;
                    }
                    Long costaccountId = costaccount.getLong("id");
                    DynamicObject period = costAccount2CurPeriodMap.get(costaccountId);
                    if (period == null) {
                        period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                        costAccount2CurPeriodMap.put(costaccountId, period);
                    }
                    // A missing current period throws rather than adding a bill error, so one such
                    // bill fails the whole batch.
                    if (period == null) {
                        throw new KDBizException(ResManager.loadKDString("成本账簿未结束初始化。", "CostAdjustBillSubmitOp_0", "fi-cal-opplugin", new Object[0]));
                    }
                    Date beginDate = period.getDate("begindate");
                    boolean compareDate = DateUtils.compareDate(bookdate, beginDate);
                    // Bills whose srcsys is "C" are exempt from the date check. For the rest, the
                    // ACT_COST diff type gets the actual-cost message and any other diff type gets
                    // the standard-cost-difference message.
                    if (!compareDate && (StringUtils.isEmpty(srcsys) || !"C".equals(srcsys))) {
                        if (CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(difftype)) {
                            throw new KDBizException(ResManager.loadKDString("成本调整单单据记账日期不能小于此成本账簿的当期期间起始日期。", "CostAdjustBillSubmitOp_1", "fi-cal-opplugin", new Object[0]));
                        }
                        throw new KDBizException(ResManager.loadKDString("标准成本差异单单据记账日期不能小于此成本账簿的当期期间起始日期。", "CostAdjustBillSubmitOp_8", "fi-cal-opplugin", new Object[0]));
                    }
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    int size = entrys.size();
                    for (int i = 0; i < size; ++i) {
                        // Row numbers in messages are 1-based, so the first entry is reported as
                        // row 1.
                        int rowNumber = i + 1;
                        DynamicObject entryInfo = entrys.get(i);
                        if (entryInfo.getDynamicObject("material") != null) {
                            Object materialID = entryInfo.getDynamicObject("material").getPkValue();
                            String storageorgunit = entryInfo.getString("storageorgunit.id");
                            // Rows with no storage org, or whose material was not found in the
                            // cache, skip both the auxiliary and the amount checks.
                            if (!StringUtils.isEmpty(storageorgunit)) {
                                Object assist = entryInfo.get("assist");
                                DynamicObject materialInfo = materialInfoMap.get(materialID);
                                if (materialInfo != null) {
                                    boolean isUseAuxPty = materialInfo.getBoolean("isuseauxpty");
                                    if (isUseAuxPty) {
                                        DynamicObjectCollection auxCol = materialInfo.getDynamicObjectCollection("auxptyentry");
                                        // The auxiliary check runs only when the material uses
                                        // auxiliary properties, defines at least one auxiliary
                                        // entry and the row has an assist value.
                                        if (auxCol != null && auxCol.size() != 0 && assist != null) {
                                            String auxValue = ((DynamicObject) assist).get("value").toString();
                                            try {
                                                // The assist value is parsed as a JSON object and
                                                // its key count must equal the number of auxiliary
                                                // entries. For example, three defined entries but
                                                // two keys in the JSON reports that row.
                                                Map<String, Object> map = JSONUtils.cast(auxValue, HashMap.class);
                                                int billAuxSize = map.size();
                                                if (auxCol.size() != billAuxSize) {
                                                    String content = String.format(ResManager.loadKDString("请输入“物料明细”第%1$s行“辅助属性”。", "CostAdjustBillSubmitOp_13", "fi-cal-opplugin", new Object[0]), rowNumber);
                                                    this.addErrorMessage(billInfo, content);
                                                }
                                            } catch (IOException e) {
                                                // A parse failure throws with the parser's message
                                                // instead of being reported against the row.
                                                String content = String.format(ResManager.loadKDString("解析辅助属性值异常%1$s", "CostAdjustBillSubmitOp_14", "fi-cal-opplugin", new Object[0]), e.getMessage());
                                                throw new KDBizException(content);
                                            }
                                        }
                                    }
                                    DynamicObjectCollection subEntrys = entryInfo.getDynamicObjectCollection("subentryentity");
                                    // isZero stays true only while every sub-entry amount is null
                                    // or zero, and the sum adds only non-null amounts. With no sub
                                    // rows, isZero is true and the sum is zero.
                                    Boolean isZero = Boolean.TRUE;
                                    BigDecimal subAdjAmtSum = BigDecimal.ZERO;
                                    for (DynamicObject subEntry : subEntrys) {
                                        BigDecimal subAdjAmt = subEntry.getBigDecimal("sub_adjustamt");
                                        if (subAdjAmt != null && BigDecimal.ZERO.compareTo(subAdjAmt) != 0) {
                                            isZero = Boolean.FALSE;
                                        }
                                        if (subAdjAmt != null) {
                                            subAdjAmtSum = subAdjAmtSum.add(subAdjAmt);
                                        }
                                    }
                                    // For diff type "B", a row fails only when its own adjustment
                                    // amount is null or zero and all sub amounts are zero. For
                                    // other types, all-zero sub amounts fail regardless of the
                                    // entry amount.
                                    if ("B".equals(diffType)) {
                                        BigDecimal adjustAmt = entryInfo.getBigDecimal("adjustamt");
                                        if (adjustAmt == null || BigDecimal.ZERO.compareTo(adjustAmt) == 0) {
                                            if (isZero) {
                                                String content = String.format(ResManager.loadKDString("第%1$s行分录 , 调整金额不能为空或等于0。", "CostAdjustBillSubmitOp_16", "fi-cal-opplugin", new Object[0]), rowNumber);
                                                this.addErrorMessage(billInfo, content);
                                            }
                                        }
                                    } else {
                                        if (isZero) {
                                            String content = String.format(ResManager.loadKDString("第%1$s行分录 , 对应的结转明细行调整金额均为0。", "CostAdjustBillSubmitOp_17", "fi-cal-opplugin", new Object[0]), rowNumber);
                                            this.addErrorMessage(billInfo, content);
                                        }
                                    }
                                    BigDecimal adjustAmt = entryInfo.getBigDecimal("adjustamt");
                                    // Entry and sub-entry totals must match exactly, with scale
                                    // ignored by compareTo. An entry of 100.00 with subs 60 and 40
                                    // passes; subs 60 and 30 fail. A null entry amount skips this
                                    // check, and with no sub rows any nonzero entry amount fails.
                                    if (adjustAmt != null && BigDecimal.ZERO.compareTo(subAdjAmtSum.subtract(adjustAmt)) != 0) {
                                        String content = String.format(ResManager.loadKDString("第%1$s行分录，分录金额与结转明细金额不一致。", "CostAdjustBillSubmitOp_24", "fi-cal-opplugin", new Object[0]), rowNumber);
                                        this.addErrorMessage(billInfo, content);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // The must-input check runs as a second validator after the inline one.
        e.addValidator(new CalBillMustInputValidator());
    }

    /**
     * Rounding happens first so the helper, the later steps and the saved bill all see amounts
     * already rounded. The helper then fills period and calculation range before the range check
     * below reads calrange.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 处理调整金额精度
        DynamicObject[] costAdjustBill = e.getDataEntities();
        dealPrecision(costAdjustBill);
        CostAdjustBillOpHelper helper = new CostAdjustBillOpHelper(costAdjustBill);
        helper.handleBillPeriod(costAdjustBill);
        helper.handleBillCalRange(costAdjustBill);
        // The current user is loaded once and shared by every bill in the batch.
        DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
        for (DynamicObject info : costAdjustBill) {
            // User and time are stamped only when the operation key is "submit", so other
            // operation keys bound to this plugin leave them untouched.
            if ("submit".equals(e.getOperationKey())) {
                info.set("lastupdateuser", userDyc);
                info.set("lastupdatetime", new Date());
                info.set("bookdate", info.get("bookdate"));
            }
            String diffType = info.getString("difftype");
            // An empty diff type defaults to "B", the same value the validator treats as a special
            // case.
            if (StringUtils.isEmpty(diffType)) {
                info.set("difftype", "B");
            }
            for (DynamicObject entryDyc : info.getDynamicObjectCollection("entryentity")) {
                // Every entry row is marked with status "B" regardless of its previous status.
                entryDyc.set("entrystatus", "B");
            }
        }

        // Missing-range errors from all bills are collected into one message, so a single
        // exception reports every affected bill.
        StringBuilder msg = new StringBuilder();
        for (DynamicObject info : costAdjustBill) {
            String billnum = info.getString("billno");
            // 批量模式分录行号批量修订
            Set<String> seqs = new HashSet<>(16);
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject entryRow = entry.get(i);
                int rowNum = i + 1;
                Object calrangeid = entryRow.get("calrange");
                // 分录序号
                entryRow.set("seq", rowNum);
                // 核算范围有空或者核算范围0（不存在的核算范围）
                if (calrangeid == null || "0".equals(calrangeid.toString())) {
                    seqs.add(rowNum + "");
                }
            }
            if (!seqs.isEmpty()) {
                String msgFormat = ResManager.loadKDString("单据“%1$s”第%2$s行分录未找到核算范围。",
                        "CostAdjustBillSubmitOp_23", "fi-cal-opplugin", new Object[0]);
                // At most ten row numbers are listed per bill, joined by commas, and because they
                // pass through hash sets their order can vary. For example, rows 2 and 5 of bill X
                // yield one line naming X and "2,5".
                String errorMsg = String.format(msgFormat + "\r\n", billnum, String.join(",", seqs.stream().limit(10).collect(Collectors.toSet())));
                msg.append(errorMsg);
            }
        }
        // Throwing here aborts the operation before any no-update fields are filled.
        if (msg.length() > 0) {
            throw new KDBizException(msg.toString());
        }
        // 先拿到手调调整单
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject bill : costAdjustBill) {
            String billsrctype = bill.getString("createtype");
            // Only bills whose createtype equals the HAND value are passed to the helper, so the
            // inventory-info map covers their rows alone.
            if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(billsrctype)) {
                list.add(bill);
            }
        }
        DynamicObject[] handCreateBills = list.toArray(new DynamicObject[0]);
        // 库存组织#物料 到存货信息的映射
        MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
        Map<String, Long> unionKeyAndStorageInvId = materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(handCreateBills);
        // 存货信息对应的不更新字段
        Map<Object, String> storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper.getSDBNoUpdateInfoMap(unionKeyAndStorageInvId, "cal_costadjust_subentity", "entryentity");
        // 再将有对应不更新字段填充到单据体中
        for (DynamicObject info : costAdjustBill) {
            String billsrctype = info.getString("createtype");
            // The same HAND filter is applied again so only rows covered by the map are written.
            if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(billsrctype)) {
                for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
                    DynamicObject material = entry.getDynamicObject("material");
                    long materialId = material.getLong("id");
                    DynamicObject storageorgunit = entry.getDynamicObject("storageorgunit");
                    long storageOrgId = storageorgunit.getLong("id");
                    // The key is storage org id, then "#", then material id. For example, org 100
                    // and material 200 give "100#200", which must match the keys produced by
                    // getStorageOrgMaterialAndInvInfoMap.
                    String curUnionKey = storageOrgId + "#" + materialId;
                    Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
                    String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
                    // Each row of a hand-created bill gets the string looked up from its storage
                    // org and material; rows with no matching inventory info get whatever the
                    // second lookup returns for that key.
                    entry.set("noupdatecalfields", noUpdateStr);
                }
            }
        }

    }

    // 按币别金额精度处理调整金额
    private void dealPrecision(DynamicObject[] costAdjustBill) {
        // Amounts are rounded HALF_UP to the currency's amtprecision, and bills without a currency
        // are left unchanged. setScale is called directly on adjustamt and sub_adjustamt, so both
        // are expected to be non-null here.
        for (DynamicObject billDyc : costAdjustBill) {
            DynamicObject currencyDyc = billDyc.getDynamicObject("currency");
            if (currencyDyc != null) {
                int amtPrecision = currencyDyc.getInt("amtprecision");
                // 保留小数点后 amtPrecision 位，四舍五入
                DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryDyc : entryDycs) {
                    BigDecimal entryAdjAmt = entryDyc.getBigDecimal("adjustamt");
                    entryAdjAmt = entryAdjAmt.setScale(amtPrecision, RoundingMode.HALF_UP);
                    entryDyc.set("adjustamt", entryAdjAmt);
                    DynamicObjectCollection subEntryDycs = entryDyc.getDynamicObjectCollection("subentryentity");
                    BigDecimal allSubNewCostSum = BigDecimal.ZERO;
                    for (DynamicObject subEntryDyc : subEntryDycs) {
                        BigDecimal subAdjAmt = subEntryDyc.getBigDecimal("sub_adjustamt");
                        subAdjAmt = subAdjAmt.setScale(amtPrecision, RoundingMode.HALF_UP);
                        subEntryDyc.set("sub_adjustamt", subAdjAmt);
                        allSubNewCostSum = allSubNewCostSum.add(subAdjAmt);
                    }
                    // When sub rows exist, the entry amount is replaced by the sum of the rounded
                    // sub amounts, so the two stay equal after rounding. With precision 2, an
                    // entry of 10.005 and subs 3.333 and 6.667 become subs 3.33 and 6.67, and the
                    // entry becomes 10.00 rather than 10.01.
                    if (subEntryDycs.size() > 0) {
                        entryDyc.set("adjustamt", allSubNewCostSum);
                    }
                }
            }
        }
    }

    /**
     * Queries the cost account by id, reading calpolicy.calbycostelement under the alias
     * isCalByElement. It returns TRUE as soon as a row has it set and FALSE when no row does or
     * none is found; the try-with-resources block closes the DataSet on every path.
     */
    private Boolean isCalByElement(Long costAccountId) {
        QFilter filter = new QFilter("id", "=", costAccountId);
        try (DataSet data = QueryServiceHelper.queryDataSet("kd.fi.cal.opplugin.bill.CostAdjustBillSubmitOp.isCalByElement", "cal_bd_costaccount", "id,calorg,calpolicy.calbycostelement as isCalByElement", filter.toArray(), null)) {
            for (Row row : data) {
                if (row.getBoolean("isCalByElement")) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }


}
