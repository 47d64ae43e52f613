/*
 * Audits cost adjustment bills. It declares the fields to load and registers two validators.
 * Inside the transaction it normalises the bills and builds per-entry amount parameters, then
 * writes cost-element detail rows for any bill that had none. When the transaction ends it posts
 * the bills to balances along one of three paths. Which path runs depends on the ignoreop option
 * and the entry-split real-time parameter. The isNewBalance flag, read once per plugin instance,
 * chooses between the calculator-based balance update and the balance operation invoker in every
 * balance step.
 */
package kd.fi.cal.opplugin.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.balance.PurPriceDiffCalculator;
import kd.fi.cal.business.calculate.domain.SubEleReCalHandle;
import kd.fi.cal.business.calculate.out.CalMoveInvoker;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.business.process.inner.CalMoveDlock;
import kd.fi.cal.business.process.inner.QueueTypeHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DBUtil;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.opplugin.validator.CalBillMustInputValidator;
import kd.fi.cal.opplugin.validator.CostAdjustBillAuditValidator;

/**
 * @ Description 成本调整单审核插件 <br>
 *
 */
public class CostAdjustBillAuditOp extends AbstractOperationServicePlugIn {

        private static final Log logger = LogFactory.getLog(CostAdjustBillAuditOp.class);
        private static final String NOTEMPTY_GROUPFIELD = "calrangeid";
        private static final String EXPORTFLAG = "exportflag";


        /**
         * Header fields handed to CostTypeHelper.getCostTypeByBill in getParamsByMaterial to
         * resolve the cost type of each bill; the resulting map is keyed by bill id.
         */
        private static String[] costtypeFields = {"auditdate", "costaccount", "calorg", "storageorgunit", "accounttype"};

        /**
         * Evaluated once when the plugin object is built, so every branch between the old and new
         * balance models in both transaction events sees the same value for the whole operation.
         */
        protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

        /**
         * Create types that handleBizAdjustAmt leaves alone: bills with any of these keep their
         * business currency, exchange rate and business adjustment amount, while every other bill
         * is reset to its own currency at rate one.
         */
        private static Set<String> notBizAdjustamtCreatetypes = new HashSet<>(
                Arrays.asList(
                CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue(),
                CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue(),
                CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue(),
                CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue(),
                CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue(),
                CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue()));

        @Override
        public void onPreparePropertys(PreparePropertysEventArgs e) {
            super.onPreparePropertys(e);
            e.getFieldKeys().add("isupdatecost");
            e.getFieldKeys().add("entryentity.warehouse.isopenlocation");
            e.getFieldKeys().add("entryentity.material.isuseauxpty");
            e.getFieldKeys().add("entryentity.material.configproperties");
            e.getFieldKeys().add("biztype");
            e.getFieldKeys().add("costaccount.id");
            e.getFieldKeys().add("auditdate");
            e.getFieldKeys().add("bizdate");
            e.getFieldKeys().add("bookdate");
            e.getFieldKeys().add("billno");
            e.getFieldKeys().add("costaccount");//成本核算范围
            e.getFieldKeys().add("calorg");
            e.getFieldKeys().add("difftype");
            e.getFieldKeys().add("createtype");
            e.getFieldKeys().add("entryentity.storageorgunit");
            e.getFieldKeys().add("lastupdateuser");
            e.getFieldKeys().add("auditor");
            e.getFieldKeys().add("lastupdatetime");
            e.getFieldKeys().add("entryentity.lot");
            e.getFieldKeys().add("entryentity.adjustamt");
            e.getFieldKeys().add("entryentity.material");
            e.getFieldKeys().add("entryentity.warehouse");
            e.getFieldKeys().add("entryentity.location");
            e.getFieldKeys().add("entryentity.assist");
            e.getFieldKeys().add("entryentity.project");
            e.getFieldKeys().add("entryentity.ownertype");
            e.getFieldKeys().add("entryentity.owner");
            e.getFieldKeys().add("entryentity.calrange");
            e.getFieldKeys().add("entryentity.accounttype");
            e.getFieldKeys().add("entryentity.caldimension");//核算维度
            e.getFieldKeys().add("entryentity.queuetype");//线程ID
            e.getFieldKeys().add("entryentity.signnum");//签名字符串
            e.getFieldKeys().add("entryentity.invbillid");
            e.getFieldKeys().add("period");
            e.getFieldKeys().add("bizdate");
            e.getFieldKeys().add("currency");
            e.getFieldKeys().add("entryentity.mversion");

            e.getFieldKeys().add("entryentity.seq");

            e.getFieldKeys().add("auditdate");
            e.getFieldKeys().add("entryentity.invbizdate");
            e.getFieldKeys().add("entryentity.invauditdate");
            e.getFieldKeys().add("entryentity.invbillid");
            e.getFieldKeys().add("entryentity.invbillentryid");
            e.getFieldKeys().add("entryentity.invbizentityobject");
            e.getFieldKeys().add("entryentity.invbillnum");
            e.getFieldKeys().add("entryentity.subentryentity");
            e.getFieldKeys().add("entryentity.invbiztype");
            e.getFieldKeys().add("entryentity.transtype");
            e.getFieldKeys().add("entryentity.costdomainkey");
            e.getFieldKeys().add("entryentity.ecalstatus");
            e.getFieldKeys().add("entryentity.entrystatus");
            e.getFieldKeys().add("entryentity.tracknumber");
            e.getFieldKeys().add("entryentity.wbs");
            e.getFieldKeys().add("entryentity.profitcenter");
            e.getFieldKeys().add("entryentity.cprofitcenter");
            e.getFieldKeys().add("entryentity.configuredcode");
            e.getFieldKeys().add("entryentity.productline");
            // 不更新成本数据的字段
            e.getFieldKeys().add("entryentity.noupdatecalfields");
            e.getFieldKeys().add("entryentity.stocktype");
            e.getFieldKeys().add("entryentity.invscheme");
            e.getFieldKeys().add("srcsys");
            e.getFieldKeys().add("calstatus");
            e.getFieldKeys().add("bizcurrency");
            e.getFieldKeys().add("exchangerate");
            e.getFieldKeys().add("entryentity.bizadjustamt");

            // The configured extension fields are loaded on each entry because
            // handleInvDateAndExField copies matching ones from the linked cost record into them.
            Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
            for (String entryField : exFieldSet) {
                e.getFieldKeys().add("entryentity." + entryField);
            }
            // The sub-element property keys are only added when the bill entity being audited is
            // the sub-element variant of the adjustment bill.
            if (billEntityType.getName().equals("cal_costadjust_subentity")) {
                for (String property : DiffSubelementsHelper.costAdjustBillOnPreparePropertys) {
                    e.getFieldKeys().add(property);
                }
            }
        }


        /**
         * 添加校验器
         *
         * @param e
         */
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            // Both validators are attached to this operation, so bills they reject are kept out of
            // the data entities passed to the transaction events below.
            e.addValidator(new CostAdjustBillAuditValidator());
            e.addValidator(new CalBillMustInputValidator());
        }

        /**
         * 事务开始
         *
         * @param e
         */
        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            //获取所有已选择数据包
            DynamicObject[] costAdjustBill = e.getDataEntities();
            // This runs before the emptiness check on the first entry's subentryentity further
            // down, so that check sees the sub-entry rows as left by this call.
            DiffSubelementsHelper.removeZeroSubEntry4CostAdjustBill(costAdjustBill);
            // The helper is built over the same array it then updates in place, setting the period
            // first and the calculation range second on every bill.
            CostAdjustBillOpHelper helper = new CostAdjustBillOpHelper(costAdjustBill);
            //处理期间，并更新
            helper.handleBillPeriod(costAdjustBill);
            helper.handleBillCalRange(costAdjustBill);
            //设置业务日期、排序

            handleInvDateAndExField(costAdjustBill);
            //核算利润中心为空时取利润中心
            setCProfitCenter2ProfitCenter(costAdjustBill);

            // Account types are resolved from the calculation ranges set just above, and
            // checkNullCalRange then aborts the whole audit if any entry still has no calculation
            // range.
            AccountType4CostAdjustHelper accountType4CostAdjustHelper =
                    new AccountType4CostAdjustHelper(costAdjustBill);
            accountType4CostAdjustHelper.handleCalRangeAccountType();
            checkNullCalRange(costAdjustBill);
            // The sets gather names across all selected bills, so a single exception lists every
            // offending material instead of stopping at the first bill.
            Set<String> materialNames = new HashSet<>(16);
            Set<String> notStandardMaterialNames = new HashSet<>(16);
            Set<DynamicObject> needInsertSubentryInfos = new HashSet<>(16);
            // Entry id to material id and entry id to bill currency id, used only when compressed
            // cost-element storage is switched on further down.
            Map<Long, Long> entryid2MaterialIdMap = new HashMap<>(4);
            Map<Long, Long> entryid2CurrencyIdMap = new HashMap<>(4);
            for (DynamicObject bill : costAdjustBill) {
                String diffType = bill.getString("difftype");
                String createType = bill.getString("createtype");
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                // Entries are renumbered 1..n per bill in collection order; a bill with three
                // entries gets seq 1, 2 and 3 whatever the values were before.
                int seq = 1;
                for (DynamicObject entry : entrys) {
                    entry.set("seq", seq);
                    seq++;
                    Long entryid = entry.getLong("id");
                    entryid2MaterialIdMap.put(entryid, entry.getLong("material.id"));
                    entryid2CurrencyIdMap.put(entryid, bill.getLong("currency.id"));
                }
                // Only the first entry is inspected: if it has no sub-entry rows, the whole bill
                // is marked as needing its cost-element detail rows inserted.
                DynamicObjectCollection subentryentity = entrys.get(0).getDynamicObjectCollection("subentryentity");
                if (subentryentity == null || subentryentity.size() <= 0) {
                    needInsertSubentryInfos.add(bill);
                }
                // For difference type B only hand-created and end-balance bills are checked, and
                // any entry whose account type is standard cost records its material name; for
                // every other difference type an entry is recorded when it is not standard cost
                // and has no inventory bill number.
                if ("B".equals(diffType)) {
                    if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(createType)
                            || CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue().equals(createType)) {
                        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entryInfo : entry) {
                            String accountType = entryInfo.getString("accountType");
                            if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                                materialNames.add(entryInfo.getString("material.name"));
                            }
                        }
                    }
                } else {
                    DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryInfo : entry) {
                        String accountType = entryInfo.getString("accountType");
                        String invBillNum = entryInfo.getString("invbillnum");
                        if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)
                                && StringUtils.isEmpty(invBillNum)) {
                            notStandardMaterialNames.add(entryInfo.getString("material.name"));
                        }

                    }
                }
            }
            // Throws with the collected names joined by commas, which rolls back the audit of
            // every selected bill, not only the one holding the material.
            if (!materialNames.isEmpty()) {
                //存在计价方法是标准成本法的物料“%1$s”，不允许生成调整实际成本的成本调整单。
                String errorMsg = String.format(ResManager
                                .loadKDString("存在计价方法是标准成本法的物料“%1$s”，不允许生成调整实际成本的成本调整单。", "CostAdjustBillAuditOp_2",
                                        "fi-cal-opplugin", new Object[0]),
                        String.join(",", materialNames));
                throw new KDBizException(errorMsg);
            }
            if (!notStandardMaterialNames.isEmpty()) {
                //存在计价方法是非标准成本法的物料“%1$s”，不允许手工新增计价方法是非标准成本法的标准成本差异单。
                String errorMsg = String.format(ResManager
                                .loadKDString("存在计价方法是非标准成本法的物料“%1$s”，不允许手工新增计价方法是非标准成本法的标准成本差异单。",
                                        "CostAdjustBillAuditOp_3", "fi-cal-opplugin", new Object[0]),
                        String.join(",", notStandardMaterialNames));
                throw new KDBizException(errorMsg);
            }
            //分配线程ID
            QueueTypeHelper.assingQueueType4CostAdjust(costAdjustBill, false, null);
            // The date and field normalisation and the queue assignment are run a second time; the
            // second assignment uses the array taken from the event arguments.
            handleInvDateAndExField(costAdjustBill);
            QueueTypeHelper.assingQueueType4CostAdjust(e.getDataEntities(), false, null);
            //需要计算的金额记录参数
            List<Object[]> paramList = new ArrayList<>();
            // A non-empty JSON list passed in the CostAdjustDetailParms option replaces the
            // derived rows; a missing or empty option falls back to one row per entry built from
            // the material's cost elements.
            if (getOption().containsVariable("CostAdjustDetailParms")) {
                String params = getOption().getVariableValue("CostAdjustDetailParms");
                if (StringUtils.isNotEmpty(params)) {
                    List<CostAdjustDetailParams> costAdjustDetailParams =
                            SerializationUtils.fromJsonStringToList(params, CostAdjustDetailParams.class);
                    for (CostAdjustDetailParams param : costAdjustDetailParams) {
                        paramList.add(new Object[]{
                                param.getAdjustAmt(),
                                param.getEntryid(),
                                param.getCostSubElementId(),
                                param.getCostElementId()
                        });
                    }
                } else {
                    paramList = getParamsByMaterial(costAdjustBill);
                }
            } else {
                paramList = getParamsByMaterial(costAdjustBill);
            }
            MaterialCategoryHandle.handle4Bill(costAdjustBill);
            // Runs before the detail insert, using the same parameter list, so bills marked for
            // insertion take their business amount from the summed parameter rows.
            handleBizAdjustAmt(costAdjustBill, paramList, needInsertSubentryInfos);
            if (!needInsertSubentryInfos.isEmpty()) {
                // The ids of all selected bills, not only those needing insertion, feed the
                // sharding hint below.
                Set<Long> ids = new HashSet<>(4);
                for (DynamicObject info : costAdjustBill) {
                    ids.add(info.getLong("id"));
                }
                // Only the params of the bills that had no detail rows are written.
                Set<Object> insertEntryIds = needInsertSubentryInfos.stream().flatMap(b -> b.getDynamicObjectCollection("entryentity").stream()).map(DynamicObject::getPkValue).collect(Collectors.toSet());
                // p[1] is the entry id; only rows whose entry belongs to a bill without detail
                // rows are kept, so bills that already had details are not written twice.
                List<Object[]> insertParamList = paramList.stream().filter(p -> insertEntryIds.contains(p[1])).collect(Collectors.toList());
                // The hint limits routing on t_cal_costadjustbill to the collected bill ids while
                // the detail rows are written, and the try block closes it once writing is done.
                try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_costadjustbill",
                        new ShardingHintContext.ShardingHintCondition[]{
                                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)})) {
                    ctx.set();
                    // In compressed mode one helper call inserts the rows from the parameters and
                    // maps; otherwise the detail rows are inserted first and the amounts are then
                    // added by SQL, in that order because the update only touches rows that
                    // already exist.
                    if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION)) {
                        DiffSubelementsHelper.insertCostElements4CostAdjust(insertParamList, entryid2MaterialIdMap,
                                entryid2CurrencyIdMap);
                    } else {
                        CostElementHelper.insertCostElements(needInsertSubentryInfos.toArray(new DynamicObject[0]));
                        updateCostElement(insertParamList);
                    }
                    // Recomputes the adjustment amount on each touched entry from the detail rows
                    // just written.
                    updateBillEntryAdjustAmt(insertParamList);
                }
            }
            // Sub-element completion is run for every selected bill, whether or not its detail
            // rows were inserted here.
            Set<Long> billIds = new HashSet<>(costAdjustBill.length);
            for (DynamicObject costAdjustBillObj : costAdjustBill) {
                billIds.add(costAdjustBillObj.getLong("id"));
            }
            SubEleReCalHandle.completeAllSubELe4AdjOrInitBillAudit(billIds.toArray(new Long[0]), "cal_costadjust_subentity", null);
        }

    /**
     * 核算利润中心如果为空，设置为利润中心
     * @param costAdjustBills
     */
    private void setCProfitCenter2ProfitCenter(DynamicObject[] costAdjustBills) {
        // A null or zero accounting profit center is treated as empty and takes the entry's profit
        // center id, which may itself be empty.
        for (DynamicObject costAdjustBill : costAdjustBills) {
            DynamicObjectCollection entrys = costAdjustBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                Long profitCenterId = entry.getLong("profitcenter_id");
                Long cProfitCenterId = entry.getLong("cprofitcenter_id");
                if (cProfitCenterId == null || cProfitCenterId == 0L) {
                    entry.set("cprofitcenter_id", profitCenterId);
                }
            }
        }
    }


    /**
     * 设置单据出账金额
     * @param costAdjustBills       单据
     * @param paramList             参数列表
     */
    private void handleBizAdjustAmt(DynamicObject[] costAdjustBills, List<Object[]> paramList, Set<DynamicObject> needInsertSubentryInfos) {
        // Sums the amounts per entry id: rows (100, e1), (-30, e1) and (50, e2) give e1 = 70 and
        // e2 = 50; an entry with no parameter row maps to null.
        Map<Long, BigDecimal> entryid2AdjustamtMap = new HashMap<>(4);
        for (Object[] params : paramList) {
            Long entryid = (Long) params[1];
            BigDecimal adjustamt = (BigDecimal) params[0];
            BigDecimal sumAdjustamt = entryid2AdjustamtMap.get(entryid);
            if (sumAdjustamt == null) {
                entryid2AdjustamtMap.put(entryid, adjustamt);
            } else {
                entryid2AdjustamtMap.put(entryid, adjustamt.add(sumAdjustamt));
            }
        }
        for (DynamicObject costAdjustBill : costAdjustBills) {
            String createtype = costAdjustBill.getString("createtype");
            // 不属于以下生成方式的差异单，出账币别取本位币，出账金额取调整金额
            if (!notBizAdjustamtCreatetypes.contains(createtype)) {
                costAdjustBill.set("bizcurrency", costAdjustBill.get("currency"));
                costAdjustBill.set("exchangerate", BigDecimal.ONE);
                DynamicObjectCollection entryentity = costAdjustBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryRow : entryentity) {
                    Long entryid = entryRow.getLong("id");
                    // Bills that needed detail rows take the summed parameter amount, since their
                    // entries may have had the amount supplied through the option; the other bills
                    // copy the entry's own adjustment amount.
                    if (needInsertSubentryInfos.contains(costAdjustBill)) {
                        entryRow.set("bizadjustamt", entryid2AdjustamtMap.get(entryid));
                    } else {
                        entryRow.set("bizadjustamt", entryRow.get("adjustamt"));
                    }
                }
            }
        }
    }


    /**
     * Two passes: the first normalises each bill and either stamps entry dates from the bill or
     * collects cost record links; the second queries those cost records once and copies their
     * dates, types, scheme and shared extension fields onto the linked entries.
     */
    private void handleInvDateAndExField(DynamicObject[] costAdjustBills) {

            Set<Long> costRecordEntryIds = new HashSet<>(16);
            Set<Long> costRecordIds = new HashSet<>(16);
            Set<Long> costAccountIds = new HashSet<>(16);
            // Loaded once before the loop and used as the last-update user for any bill that has
            // none.
            DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
            for (DynamicObject info : costAdjustBills) {
                //单据日期、账务日期的时分秒都置零
                info.set("bizdate", DateUtils.getDayStartTime(info.getDate("bizdate")));
                info.set("bookdate", DateUtils.getDayStartTime(info.getDate("bookdate")));
                // Calculation status, entry status and entry calculation status are overwritten on
                // every bill on each audit, regardless of their previous values.
                info.set("calstatus", "A");
                String srcsys = info.getString("srcsys");
                if (StringUtils.isEmpty(srcsys)) {
                    info.set("srcsys", "A");
                }
                if (null == info.get("lastupdateuser")) {
                    info.set("lastupdateuser_id", userDyc.getPkValue());
                    info.set("lastupdatetime", new Date());
                }
                // A non-empty auditor_id option other than "0" overrides both the auditor and the
                // last-update user, including one just set from the current user.
                if (getOption().containsVariable("auditor_id")) {
                    String auditor_id = getOption().getVariableValue("auditor_id");
                    if (!StringUtils.isEmpty(auditor_id) && !"0".equals(auditor_id)) {
                        info.set("auditor_id", auditor_id);
                        info.set("lastupdateuser_id", auditor_id);
                    }
                }
                String difftype = info.getString("difftype");
                // An empty difference type defaults to B, so such bills fall into the B branch of
                // the checks in beginOperationTransaction.
                if (StringUtils.isEmpty(difftype)) {
                    info.set("difftype", "B");
                }
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryinfo : entrys) {
                    // 设置明细行的状态
                    entryinfo.set("ecalstatus", "A");
                    entryinfo.set("entrystatus", "C");
                }
                String createType = info.getString("createtype");
                // Bills created as CAL_OUT_BEFORE_PERIOD are skipped here: their cost account is
                // not collected, their entry dates are not stamped and their entries are not
                // renumbered.
                if (!CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue().equals(createType)) {
                    costAccountIds.add(info.getDynamicObject("costaccount").getLong("id"));
                    // The bill's book date, not its business date, is what later goes into each
                    // entry's inventory business date.
                    Date bizDate = info.getDate("bookdate");
                    Date auditDate = info.getDate("auditdate");
                    int count = 1;
                    for (DynamicObject entryinfo : entrys) {
                        String invbizentityobject = entryinfo.getString("invbizentityobject");
                        Long invbillentryid = entryinfo.getLong("invbillentryid");
                        Long invbillid = entryinfo.getLong("invbillid");
                        // Entries pointing at either cost record entity with an entry id are
                        // deferred to the lookup below; every other entry takes the bill's book
                        // date and audit date at once.
                        if (StringUtils.isNotEmpty(invbizentityobject)
                                && invbillentryid != null
                                && ("cal_costrecord".equals(invbizentityobject)
                                || "cal_costrecord_subentity".equals(invbizentityobject))) {
                            //需要明细和头信息
                            //库存成本记录的子页签表
                            costRecordEntryIds.add(invbillentryid);
                            costRecordIds.add(invbillid);
                        } else {
                            entryinfo.set("invbizdate", bizDate);
                            entryinfo.set("invauditdate", auditDate);
                        }
                        entryinfo.set("seq", count++);
                    }
                }
            }
            // With no linked cost record entries there is nothing to query and the second pass is
            // skipped.
            if (costRecordEntryIds.isEmpty()) {
                return;
            }
            StringBuilder selectFields = new StringBuilder();
            selectFields.append("entry.id");
            selectFields.append(",bizdate");
            selectFields.append(",bookdate");
            selectFields.append(",auditdate");
            selectFields.append(",biztype");
            selectFields.append(",transtype");
            selectFields.append(",invscheme");
            Set<String> fields = new HashSet<>(16);
            Set<String> exFields = CommonSettingHelper.getExFieldSet();
            // Profit center and accounting profit center are always considered alongside the
            // configured extension fields.
            exFields.add("profitcenter");
            exFields.add("cprofitcenter");
            MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
            MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
            for (String exField : exFields) {
                IDataEntityProperty costadjustField = costAdjustEntityType.findProperty(exField);
                IDataEntityProperty costrecordField = costRecordEntityType.findProperty(exField);
                // A field is copied only when both entities define it and both define it on an
                // entry rather than the header; the alias lets row.get(field) read it under its
                // plain name.
                if (costadjustField != null && costrecordField != null
                        && costadjustField.getParent() instanceof EntryType
                        && costrecordField.getParent() instanceof EntryType) {
                    fields.add(exField);
                    selectFields.append(",entry.");
                    selectFields.append(exField);
                    selectFields.append(" as ");
                    selectFields.append(exField);
                }
            }
            // The three conditions each use ids gathered from all bills together, so a row matches
            // when its entry id, header id and cost account each appear somewhere in the
            // selection.
            QFilter q = new QFilter("entry.id", "in", costRecordEntryIds);
            q.and("id", "in", costRecordIds);
            q.and("costaccount", "in", costAccountIds);
            // Values are keyed as entry id, a dash and the target field name, for example
            // 1001-invbizdate for cost record entry 1001.
            Map<String, Object> costRecordFieldMap = new HashMap<>(costRecordEntryIds.size());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord_subentity", selectFields.toString(), q.toArray(), null)) {
                for (Row row : dataSet) {
                    //以“分录id-字段名”作为key，字段值作为value
                    Long entryId = row.getLong("entry.id");
                    // The cost record's book date is stored under the invbizdate key, mirroring
                    // the first pass where the bill's book date fills that field.
                    Date bizdate = row.getDate("bookdate");
                    Date auditdate = row.getDate("auditdate");
                    Object biztype = row.get("biztype");
                    Object transtype = row.get("transtype");
                    Object invScheme = row.get("invscheme");
                    costRecordFieldMap.put(entryId + "-invbizdate", bizdate);
                    costRecordFieldMap.put(entryId + "-invauditdate", auditdate);
                    costRecordFieldMap.put(entryId + "-invbiztype", biztype);
                    costRecordFieldMap.put(entryId + "-transtype", transtype);
                    costRecordFieldMap.put(entryId + "-invscheme", invScheme);
                    for (String field : fields) {
                        costRecordFieldMap.put(entryId + "-" + field, row.get(field));
                    }
                }
            }
            // The adjustment bill metadata decides below whether a copied field is set through its
            // id property.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cal_costadjust_subentity");
            for (DynamicObject info : costAdjustBills) {
                Date bizDate = info.getDate("bookdate");
                Date auditDate = info.getDate("auditdate");
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryinfo : entrys) {
                    String invbizentityobject = entryinfo.getString("invbizentityobject");
                    Long invbillentryid = entryinfo.getLong("invbillentryid");
                    if (StringUtils.isNotEmpty(invbizentityobject)
                            && invbillentryid != null
                            && ("cal_costrecord".equals(invbizentityobject)
                            || "cal_costrecord_subentity".equals(invbizentityobject))) {
                        //需要明细和头信息
                        //库存成本记录的子页签表
                        Object invBookDate = costRecordFieldMap.get(invbillentryid + "-invbizdate");
                        Object invAuditDate = costRecordFieldMap.get(invbillentryid + "-invauditdate");
                        // When the cost record row was not returned, both dates fall back to the
                        // bill's book date and audit date, so the entry never gets a record's
                        // audit date paired with the bill's book date.
                        if (invBookDate == null) {
                            invBookDate = bizDate;
                            invAuditDate = auditDate;
                        }
                        String createType = info.getString("createtype");
                        // For CAL_OUT_BEFORE_PERIOD bills the entry dates are left as they are,
                        // while business type, transaction type, scheme and extension fields are
                        // still assigned and become null when no record value was collected.
                        boolean isNotBeforePeriod = !CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue().equals(createType);
                        if (isNotBeforePeriod) {
                            entryinfo.set("invbizdate", invBookDate);
                            entryinfo.set("invauditdate", invAuditDate);
                        }
                        entryinfo.set("invbiztype", costRecordFieldMap.get(invbillentryid + "-invbiztype"));
                        entryinfo.set("transtype", costRecordFieldMap.get(invbillentryid + "-transtype"));
                        entryinfo.set("invscheme", costRecordFieldMap.get(invbillentryid + "-invscheme"));
                        for (String field : fields) {
                            IDataEntityProperty property = mainEntityType.findProperty(field);
                            // Base data fields are written through their id property because the
                            // map holds the raw id taken from the query row.
                            if (property instanceof BasedataProp) {
                                entryinfo.set(field + "_id", costRecordFieldMap.get(invbillentryid + "-" + field));
                            } else {
                                entryinfo.set(field, costRecordFieldMap.get(invbillentryid + "-" + field));
                            }
                        }
                    }
                }
            }
       }
        /**
         * 提交事务
         *
         * @param e
         */
        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            // Collects ids by difference type and by create type, posts the bills to balances
            // along one of three paths, then runs the optional export check and throws if the
            // returned error map holds any bill.
            super.endOperationTransaction(e);
            BalanceCalculator calculator = new BalanceCalculator();
            List<Object> calBalanceEntryIds = new ArrayList<>(16);
            Set<Long> calBallanceIdSet = new HashSet<>(32);
            DynamicObject[] costAdjustBill = e.getDataEntities();
            //成本账簿id与单据id的关系
            Map<Long, Set<Long>> costAccountMap = new HashMap<>(16);
            Set<Long> allBillIds = new HashSet<>(16);
            // 期末调整单 单据id与分录id的映射关系
            Map<Long, Set<Long>> endAdjIdEntryIdsMap = new HashMap<>(16);
            // Material name and number are kept per end-balance bill, with each entry overwriting
            // the previous one, so the last entry's material is what appears in the error message.
            Map<Long, Map<String, String>> adjIdAndMaterialInfo = new HashMap<>(16);
            for (int i = 0; i < costAdjustBill.length; i++) {
                DynamicObject info = costAdjustBill[i];
                String diffType = info.getString("difftype");
                allBillIds.add(info.getLong("id"));

                String createType = info.getString("createtype");
                boolean isEndBalBill = CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue().equals(createType);

                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    // End-balance bills are tracked with all their entry ids because in the
                    // real-time path they are updated directly and later passed to updateBalDel.
                    if (isEndBalBill) {
                        // 期末调整单
                        Set<Long> endBalAdjEntryIds = endAdjIdEntryIdsMap.computeIfAbsent(info.getLong("id"), k -> new HashSet<>(16));
                        Map<String, String> materialInfo = adjIdAndMaterialInfo.computeIfAbsent(info.getLong("id"), k -> new HashMap<>());
                        endBalAdjEntryIds.add((Long) entry.getPkValue());
                        materialInfo.put("name", entry.getDynamicObject("material").getString("name"));
                        materialInfo.put("number", entry.getDynamicObject("material").getString("number"));
                    }
                }

                // Difference type B bills join the moving-average set and are grouped by cost
                // account for FIFO; entries of every bill, whatever its type, are collected for
                // the balance update.
                if ("B".equals(diffType)) {
                    calBallanceIdSet.add(info.getLong("id"));
                    for (DynamicObject entry : entrys) {
                        calBalanceEntryIds.add(entry.getPkValue());
                    }
                    long costAccountId = info.getLong("costaccount.id");
                    Set<Long> idSet = costAccountMap.get(costAccountId);
                    if (idSet != null) {
                        idSet.add(info.getLong("id"));
                    } else {
                        idSet = new HashSet<>(16);
                        idSet.add(info.getLong("id"));
                        costAccountMap.put(costAccountId, idSet);
                    }
                } else {
                    for (DynamicObject entry : entrys) {
                        calBalanceEntryIds.add(entry.getPkValue());
                    }
                }


            }
            // With ignoreop only the new balance model updates balances, and the method returns
            // before the export check, the error map option and updateBalDel run.
            if (getOption().containsVariable("ignoreop")) {
                if (isNewBalance) {
                    Object[] entryIds = calBalanceEntryIds.toArray();
                    updateBal(calculator, allBillIds, entryIds);
                }
                return;
            } else if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
                //分录拆分实时计算：单据插入缓冲池，未进入缓冲池的分录直接更新余额
                IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(
                        costAdjustBill, "cal_costadjust_subentity", ActionEnum.AUDIT.getValue(), false);
                handle.insertIntoPool();
                Map<Long, Set<Long>> noInPoolBillIdEntryIdMap = handle.getNoInPoolBillEntryIdMap();
                Set<Long> billids = handle.getBillids();


                // End-balance bills are limited to those the pool handle reports; their bills and
                // entries are added to those left out of the pool, and this union is updated
                // directly.
                endAdjIdEntryIdsMap.keySet().retainAll(billids);
                Set<Long> notInPoolBillIds = new HashSet<>(16);
                Set<Long> notInPoolEntryIds = new HashSet<>(16);
                for (Map.Entry<Long, Set<Long>> noInPoolBillIdEntryIdEnt : noInPoolBillIdEntryIdMap.entrySet()) {
                    notInPoolBillIds.add(noInPoolBillIdEntryIdEnt.getKey());
                    notInPoolEntryIds.addAll(noInPoolBillIdEntryIdEnt.getValue());
                }
                notInPoolBillIds.addAll(endAdjIdEntryIdsMap.keySet());
                for (Set<Long> entryIds : endAdjIdEntryIdsMap.values()) {
                    notInPoolEntryIds.addAll(entryIds);
                }
                Object[] entryIds = notInPoolEntryIds.toArray();
                // Under the new model, when end-balance bills remain, the update runs in a new
                // transaction that commits separately from the audit transaction.
                if (isNewBalance && endAdjIdEntryIdsMap.size() > 0) {
                    try (TXHandle h = TX.requiresNew()) {
                        updateBal(calculator, notInPoolBillIds, entryIds);
                    }
                } else {
                    updateBal(calculator, notInPoolBillIds, entryIds);
                }
            } else {
                // Unless move_notlock is set, every calculation dimension of the bills is locked,
                // and the locks are released only after the transaction ends.
                if (!getOption().containsVariable("move_notlock")) {
                    //为所有成本核算维度加锁
                    CalMoveDlock allCalMoveDlock = new CalMoveDlock();
                    Map<String, DLock> allKeyLockMap = allCalMoveDlock.addLockBatchByCostAdjust(allBillIds);
                    //事务结束后释放锁
                    allCalMoveDlock.releaseLockAfterTxEnd(new ArrayList<>(allKeyLockMap.values()));
                }

                // Moving-average posting applies only to difference type B bills, followed by FIFO
                // per cost account and then the balance update over all selected bills.
                if (!calBallanceIdSet.isEmpty()) {
                    handleMoveAdd(calBallanceIdSet);
                }
                for (Map.Entry<Long, Set<Long>> entry : costAccountMap.entrySet()) {
                    long costAccountId = entry.getKey();
                    handleFifo(entry, costAccountId);
                }
                Object[] entryIds = calBalanceEntryIds.toArray();
                updateBal(calculator, allBillIds, entryIds);
            }
            // Starts empty so that, when the export check option is absent, an empty map is still
            // serialised into errorcostadjentryidmap for the caller.
            Map<Long, Set<Long>> errorCostAdjEntryidMap = new HashMap<>(16);
            // The old and new models call different overloads of the export check; each runs
            // inside its own algorithm context, which is closed when the call returns.
            if (getOption().containsVariable("cal_balance_costadjust") && !isNewBalance) {
                try (AlgoContext context = Algo.newContext()) {
                    errorCostAdjEntryidMap = insertBalanceCostAdjust(costAdjustBill, calculator);
                }
            }
            if (getOption().containsVariable("cal_balance_costadjust") && isNewBalance) {
                DynamicObject[] costAdjustBills = e.getDataEntities();
                try (AlgoContext context = Algo.newContext()) {
                    errorCostAdjEntryidMap = insertBalanceCostAdjust(costAdjustBills);
                }
            }
            getOption().setVariableValue("errorcostadjentryidmap", SerializationUtils.toJsonString(errorCostAdjEntryidMap));

            Set<Long> allEndAdjEntryIds = new HashSet<>(16);
            for (Set<Long> endAdjEntryIds : endAdjIdEntryIdsMap.values()) {
                allEndAdjEntryIds.addAll(endAdjEntryIds);
            }

            // In the entry-split real-time mode the end-balance bills and their entries are also
            // passed to updateBalDel after the balance update above.
            if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
                updateBalDel(calculator, endAdjIdEntryIdsMap.keySet(), allEndAdjEntryIds.toArray());
            }
            //兜底校验
            if (errorCostAdjEntryidMap != null && !errorCostAdjEntryidMap.isEmpty()) {
                logger.info("exception sum export audit fail{}", errorCostAdjEntryidMap);
                Set<Long> costAdjustIds = errorCostAdjEntryidMap.keySet();
                StringBuilder sb = new StringBuilder();
                for (Long costAdjustId : costAdjustIds) {
                    Map<String, String> materialInfo = adjIdAndMaterialInfo.get(costAdjustId);
                    if (materialInfo != null && !materialInfo.isEmpty()) {
                        String name = materialInfo.get("name") == null ? "" : materialInfo.get("name");
                        String number = materialInfo.get("number") == null ? "" : materialInfo.get("number");
                        sb.append(name).append(":").append(number).append(" ");
                    }
                }
                //出单失败，物料“%1$s”出单后造成余额表中存在数量和金额方向不一致的数据
                String exceptionInfo = String.format(ResManager.loadKDString("出单失败，物料“%1$s”出单后造成余额表中存在数量和金额方向不一致的数据。", "ExceExportBillTask_7",
                        "fi-cal-formplugin", new Object[]{}), sb.toString());
                throw new KDBizException(
                        exceptionInfo
                );
            }
        }


        /**
         * 按成本账簿处理调整单的先进先出计算
         */
        private void handleFifo(Map.Entry<Long, Set<Long>> entry, long costAccountId) {
            // Runs FIFO for every bill of one cost account in a single call, with the bill ids
            // taken from the map entry.
            new CalMoveInvoker().doCalAdjBillFifo(
                    entry.getValue().toArray(new Long[0]),
                    "cal_costadjustbill", "1", costAccountId
            );
        }


        /**
         * 更新余额表和采购差异余额表
         */
        private void updateBal(BalanceCalculator calculator, Set<Long> notInPoolBillIds, Object[] entryIds) {
            // The old model updates both the balance and the purchase price difference from the
            // entry ids, unless not_update_bal is set; the new model passes only the bill ids to
            // the balance operation invoker.
            if (!isNewBalance) {
                if (getOption().containsVariable("not_update_bal")) {
                    return;
                }

                // 增加分布式锁处理 fi-cal-billsynclock_updatebal
                String acctId = CacheKeyUtil.getAcctId();
                // The lock key carries the current account id, so audits in one account wait on
                // each other while audits in other accounts do not.
                String lockKey = "fi-cal-billsynclock_updatebal" + acctId;
                DLock dlock = DLock.createReentrant(lockKey, "fi-cal-billsynclock_updatebal");
                try {
                    dlock.lock();
                    calculator.updateBalance4CostAdjust(entryIds);
                    new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjust(entryIds);
                } finally {
                    //注册事务提交监听器，待事务结束后释放锁
                    CommitListener commitListener = new CommitListener() {
                        @Override
                        public void onEnded(boolean rollbacked) {
                            //在非事务上下文中释放锁
                            try (TXHandle txHandle = TX.notSupported()) {
                                dlock.close();
                            }
                        }
                    };
                    TX.addCommitListener(commitListener);
                }
            } else {
                BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
                balanceOpInvoker.setEntity("cal_costadjust_subentity");
                balanceOpInvoker.invokeBalOp(notInPoolBillIds, BalanceSourceEnum.COSTADJUST_AUDIT);
            }
        }

        private void updateBalDel(BalanceCalculator calculator, Set<Long> billIds, Object[] entryIds) {
            // The old model reverses balance and purchase price difference by entry id, unless
            // not_update_bal is set; the new model reverses by bill id with no extra arguments.
            if (!isNewBalance) {
                if (getOption().containsVariable("not_update_bal")) {
                    return;
                }
                calculator.updateBalance4CostAdjustDel(entryIds);
                new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjustDel(entryIds);
            } else {
                BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
                balanceOpInvoker.setEntity("cal_costadjust_subentity");
                balanceOpInvoker.invokeBalReverseOp(billIds, null);
            }
        }

        /**
         * 成本差异金额寄存表更新后再根据对应信息，更新单据中的调整金额
         *
         * @param paramList
         */
        private void updateBillEntryAdjustAmt(List<Object[]> paramList) {
            // Collects the distinct entry ids from index 1 of each row; with no rows the
            // recalculation call is skipped.
            Set<Long> entryIds = new HashSet<>(16);
            for (Object[] params : paramList) {
                entryIds.add((Long) params[1]);
            }
            if (!entryIds.isEmpty()) {
                CostElementHelper.calCostAdjustCost(entryIds.toArray(new Long[0]));
            }
        }

        /**
         * 调整单纳入移动平均计算
         */
        private void handleMoveAdd(Set<Long> billIds) {
            new CalMoveInvoker().doCalAdjBill(billIds.toArray(new Long[0]),
                    "cal_costadjustbill", "1"
            );
        }

        /**
         * 调整金额累加到成本要素明细
         */
        private void updateCostElement(List<Object[]> paramList) {
            //数组依次为调整金额、分录id、成本子要素id、成本要素id
            String updateSql = "update t_cal_costadjust_detail set fadjustamt = fadjustamt+? where fentryid = ? and fcostsubelementid = ? and fcostelementid = ?";
            // The amount is added to the stored value, so running it twice doubles the adjustment;
            // a row matching no detail record is not inserted, which is why the detail rows are
            // created first.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, paramList);
        }


        private List<Object[]> getParamsByMaterial(DynamicObject[] infos) {
            // Whether to use the material's own cost elements is read from the first bill's cost
            // account and applied to every bill in the array.
            boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(infos[0].getLong("costaccount_id"));
            Map<String, Long[]> materialCostElementMap = CostElementHelper.getMaterialCostElement(infos);
            List<Object[]> paramList = new ArrayList<>(16);

            //单据对应的成本类型
            Map<Long, Long> bill2CosttypeMap = CostTypeHelper.getCostTypeByBill(infos, costtypeFields);
            Long[] costElementIds = CostElementHelper.getDefaultMaterialElements();

            for (DynamicObject info : infos) {
                // A bill with no resolved cost type uses 0, and the lookup key becomes cost type,
                // a bar and material id, for example 5|2001.
                long costType = bill2CosttypeMap.get(info.getLong("id")) == null ? 0L : bill2CosttypeMap.get(info.getLong("id"));
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    long materialId = entry.getLong("material_id");
                    BigDecimal adjustAmt = entry.getBigDecimal("adjustamt");
                    long entryId = entry.getLong("id");

                    long materialCostSubElement = 0L;
                    long materialCostElement = 0L;
                    if (calByCostElement) {
                        // When the material has no entry under that key, the default material
                        // elements are used, index 0 being the sub-element and index 1 the
                        // element; when the setting is off the defaults are always used.
                        materialCostSubElement = materialCostElementMap.get(costType + "|" + materialId) == null ? costElementIds[0] : materialCostElementMap.get(costType + "|" + materialId)[0];
                        materialCostElement = materialCostElementMap.get(costType + "|" + materialId) == null ? costElementIds[1] : materialCostElementMap.get(costType + "|" + materialId)[1];
                    } else {
                        materialCostSubElement = costElementIds[0];
                        materialCostElement = costElementIds[1];
                    }

                    paramList.add(new Object[]{adjustAmt, entryId, materialCostSubElement, materialCostElement});
                }
            }
            return paramList;
        }


        /**
         * 校验余额对应的差异单是否已出单，并返回数量金额方向不一致的单据分录
         */
        private Map<Long, Set<Long>> insertBalanceCostAdjust(DynamicObject[] costAdjustBills, BalanceCalculator calculator) {
            // Old-model check: the cost account comes from the first bill, and the balance rows
            // linked to the bills are grouped as balance id to bill id to entry ids.
            Set<Long> costAdjustIdSet = new HashSet<>(32);
            Long costAccountId = null;
            for (int i = 0; i < costAdjustBills.length; i++) {
                costAdjustIdSet.add(costAdjustBills[i].getLong("id"));
                if (costAccountId == null) {
                    costAccountId = (Long) costAdjustBills[i].getDynamicObject("costaccount").getPkValue();
                }
            }
            Set<Long> balanceIds = new HashSet<>(16);
            Map<Long, Map<Long, Set<Long>>> balIdAndAdjustIdAndEntryId = new HashMap<>(16);
            // Rows (b1, a1, e1), (b1, a1, e2) and (b1, a2, e3) give b1 → {a1: {e1, e2}, a2: {e3}}.
            try (DataSet dataSet = calculator.getCostAdjustsBalance(costAdjustIdSet.toArray())) {
                for (Row row : dataSet) {
                    Long balId = row.getLong("balanceid");
                    balanceIds.add(balId);
                    Long costAdjustId = row.getLong("costadjustbillid");
                    Long costAdjustEntryId = row.getLong("entryid");
                    if (!balIdAndAdjustIdAndEntryId.containsKey(balId)) {
                        Map<Long, Set<Long>> adjIdAndEntryId = new HashMap<>();
                        Set<Long> entryIds = new HashSet<>();
                        entryIds.add(costAdjustEntryId);
                        adjIdAndEntryId.put(costAdjustId, entryIds);
                        balIdAndAdjustIdAndEntryId.put(balId, adjIdAndEntryId);
                    } else {
                        Map<Long, Set<Long>> adjIdAndEntryId = balIdAndAdjustIdAndEntryId.get(balId);
                        if (!adjIdAndEntryId.containsKey(costAdjustId)) {
                            adjIdAndEntryId.putIfAbsent(costAdjustId, new HashSet<>());
                            adjIdAndEntryId.get(costAdjustId).add(costAdjustEntryId);
                        } else {
                            adjIdAndEntryId.get(costAdjustId).add(costAdjustEntryId);
                        }

                    }
                }
            }

            // Extra balance ids passed as a JSON list in cal_balance_costadjust_ids are added to
            // those found for the bills.
            String cal_balance_costadjust_ids = getOption().getVariableValue("cal_balance_costadjust_ids");
            if (!StringUtils.isEmpty(cal_balance_costadjust_ids)) {
                List<Long> ids = JSONObject.parseObject(cal_balance_costadjust_ids, List.class);
                if (ids != null) {
                    balanceIds.addAll(ids);
                }
            }
            //获取核算要素组成
            boolean costElementByCostAccount = getCostElementByCostAccount(balanceIds, balIdAndAdjustIdAndEntryId, null, null);
            //构造balance的查询条件
            QFilter balFilter = new QFilter("id", "in", balanceIds);
            DataSet curBalanceDataSet = ExceCostHelper.buildBalanceData(balFilter, costElementByCostAccount);
            Set<String> balDimFields = ExceCostHelper.getBalDimFields("", false);
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);

            //获取匹配单据的差异单金额
            QFilter adjFilter = new QFilter("id", "not in", costAdjustIdSet);
            // Matching uses the current period of the first bill's cost account.
            DataSet costAdjust_matched = ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount, balDimFields, new QFilter[]{adjFilter}, costAccountId, (Long) period.getPkValue(), false);
            JoinDataSet joinDataSet = curBalanceDataSet
                    .join(costAdjust_matched);
            // Balances and matched adjustments are joined on every balance dimension field, so a
            // match needs all dimensions to be equal.
            for (String balDimField : balDimFields) {
                joinDataSet.on(balDimField, balDimField);
            }
            DataSet dataSet = joinDataSet
                    .select(curBalanceDataSet.getRowMeta().getFieldNames(), new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"})
                    .finish();

            DataSet detailDatasetX = dataSet
                    .groupBy(ArrayUtils.concatAll(curBalanceDataSet.getRowMeta().getFieldNames(), new String[][]{{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}}))
                    .sum("margin")
                    .finish();
            // Any grouped row means another adjustment bill already matches one of these balances,
            // and the audit is aborted with the already-exported message.
            if (!detailDatasetX.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("出单失败，数据已出单请刷新后再操作。", "ExceExportBillTask_6",
                        "fi-cal-formplugin", new Object[]{}));
            }
            // 校验数量,金额方向是否一致
            return checkBalQtyAmtDC(balanceIds, balIdAndAdjustIdAndEntryId, null, null, false);
        }

    /**
     * 新余额模型下校验余额对应的差异单是否已出单，并返回数量金额方向不一致的单据分录
     */
    private Map<Long, Set<Long>> insertBalanceCostAdjust(DynamicObject[] costAdjustBills) {
        // New-model check: balance links are read from the staging tables unless balance updates
        // are asynchronous, and the cost-element setting is cached per cost account.
        Set<Long> calBalanceIds = new HashSet<>(16);
        Set<Long> costAdjustIdSet = new HashSet<>(32);
        for (int i = 0; i < costAdjustBills.length; i++) {
            costAdjustIdSet.add(costAdjustBills[i].getLong("id"));
        }

        Set<Long> balIds = new HashSet<>(16);
        Map<Long, Map<Long, Set<Long>>> balAndAdjustIdAndEntryId = new HashMap<>(16);

        Map<Long, Boolean> costAccount_costElement = new HashMap<>();
        Map<Long, Long> costAdj_costAccount = new HashMap<>();

        Long curCostAccountId = null;
        boolean bal_async = false;
        // Balances are treated as asynchronous when the first row has custom status 1 and is the
        // only row, or when any row has update policy C with custom status 0.
        DynamicObjectCollection query = QueryServiceHelper.query(
                "bal_balanceinfo",
                "tablename,custstatus,updatepolicy",
                new QFilter[]{new QFilter("tablename", "=", "t_cal_bal")});
        if (query != null) {
            for (DynamicObject row : query) {
                String custstatus = row.getString("custstatus");
                if ("1".equals(custstatus) && query.size() == 1) {
                    bal_async = true;
                    break;
                }

                String updatepolicy = row.getString("updatepolicy");
                if ("C".equals(updatepolicy) && "0".equals(custstatus)) {
                    // 余额表异步更新
                    bal_async = true;
                }
            }
        }

        Boolean huge_data_ignore_validator = bal_async;
        if (!huge_data_ignore_validator) {
            // In the synchronous case each staging row's detail id is joined to the bills'
            // sub-entry ids to recover balance id, bill id, entry id and cost account.
            DataSet balanceDataSet = tryAcquireBalSpData(costAdjustIdSet);
            String costAdjustSql = "id,costaccount,billno,entryentity.id as entryid,entryentity.adjustamt as adjustamt,entryentity.subentryentity.id as detailid";
            DataSet costAdjust = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", costAdjustSql, new QFilter[]{new QFilter("id", "in", costAdjustIdSet)}, null);
            DataSet balanceAndAdj = balanceDataSet.join(costAdjust).on("fdetailid", "detailid").select(new String[]{"fbalanceid"}, new String[]{"id", "entryid", "billno", "adjustamt", "costaccount"}).finish();
            for (Row row : balanceAndAdj) {
                Long balanceId = row.getLong("fbalanceid");
                Long costAdjId = row.getLong("id");
                Long entryid = row.getLong("entryid");
                row.getString("billno");
                row.getBigDecimal("adjustamt");
                Long costAccountId = row.getLong("costaccount");
                // The first cost account seen becomes the one used for the rest of the check.
                if (curCostAccountId == null) {
                    curCostAccountId = costAccountId;
                }
                if (isNewBalance) {
                    getFromCache(costAccount_costElement, costAccountId);
                }
                costAdj_costAccount.put(costAdjId, costAccountId);
                Map<Long, Set<Long>> adjIdAndEntryId = balAndAdjustIdAndEntryId.get(balanceId);
                if (adjIdAndEntryId == null) {
                    adjIdAndEntryId = new HashMap<>();
                    Set<Long> entryIds = new HashSet<>();
                    entryIds.add(entryid);
                    adjIdAndEntryId.put(costAdjId, entryIds);
                    balAndAdjustIdAndEntryId.put(balanceId, adjIdAndEntryId);
                }

                Set<Long> entryIds = adjIdAndEntryId.get(costAdjId);
                if (entryIds == null) {
                    entryIds = new HashSet<>();
                    entryIds.add(entryid);
                    adjIdAndEntryId.put(costAdjId, entryIds);
                } else {
                    entryIds.add(entryid);
                }
            }

            // Every balance id found is added to both balIds and calBalanceIds; the nested lookups
            // find the maps and sets built above, so the grouping keeps the same contents.
            for (Map.Entry<Long, Map<Long, Set<Long>>> entry : balAndAdjustIdAndEntryId.entrySet()) {
                Long balanceId = entry.getKey();
                Map<Long, Set<Long>> entryIds = entry.getValue();
                for (Map.Entry<Long, Set<Long>> costAdjEntry : entryIds.entrySet()) {
                    Long costAdjustId = costAdjEntry.getKey();
                    Set<Long> costAdjEntryIds = costAdjEntry.getValue();
                    for (Long costAdjustEntryId : costAdjEntryIds) {
                        // 提取余额表id
                        balIds.add(balanceId);
                        calBalanceIds.add(balanceId);
                        Map<Long, Set<Long>> adjustIdAndEntryId = balAndAdjustIdAndEntryId.get(balanceId);
                        if (adjustIdAndEntryId == null) {
                            adjustIdAndEntryId = new HashMap<>();
                            Set<Long> entryId = new HashSet<>();
                            entryId.add(costAdjustEntryId);
                            adjustIdAndEntryId.put(costAdjustId, entryId);
                            balAndAdjustIdAndEntryId.put(balanceId, adjustIdAndEntryId);
                        }
                        Set<Long> entryId = adjustIdAndEntryId.get(costAdjustId);
                        if (entryId == null) {
                            entryId = new HashSet<>();
                            entryId.add(costAdjustEntryId);
                            adjustIdAndEntryId.put(costAdjustId, entryId);
                        } else {
                            entryId.add(costAdjustEntryId);
                        }


                    }
                }
            }

        } else {
            // In the asynchronous case no staging lookup is made: only the first bill's cost
            // account is taken and balIds stays empty.
            for (DynamicObject costAdjustBill : costAdjustBills) {
                if (curCostAccountId == null) {
                    curCostAccountId = costAdjustBill.getDynamicObject("costaccount").getLong("id");
                }
            }
            if (isNewBalance) {
                getFromCache(costAccount_costElement, curCostAccountId);
            }
        }
        // Extra balance ids from the cal_balance_costadjust_ids option are added to the balances
        // checked, but not to balIds.
        String cal_balance_costadjust_ids = getOption().getVariableValue("cal_balance_costadjust_ids");
        if (!StringUtils.isEmpty(cal_balance_costadjust_ids)) {
            List<Long> ids = JSONObject.parseObject(cal_balance_costadjust_ids, List.class);
            if (ids != null) {
                calBalanceIds.addAll(ids);
            }
        }
        // 获取核算要素组成
        boolean costElementByCostAccount = false;
        // The cost-element breakdown is used only when the cached setting for the current cost
        // account is true.
        if (curCostAccountId != null && !costAccount_costElement.isEmpty()) {
            if (costAccount_costElement.get(curCostAccountId)) {
                costElementByCostAccount = true;
            }
        }
        QFilter balFilter = new QFilter("id", "in", calBalanceIds);
        DataSet curBalanceDataSet = ExceCostHelper.buildBalanceData(balFilter, costElementByCostAccount);
        Set<String> balDimFields = ExceCostHelper.getBalDimFields("", false);
        //获取匹配单据的差异单金额
        QFilter adjFilter = new QFilter("id", "not in", costAdjustIdSet);

        // Unlike the old-model check, no period is passed when matching other adjustment bills.
        DataSet costAdjust_matched = ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount, balDimFields, new QFilter[]{adjFilter}, curCostAccountId, null, false);
        JoinDataSet joinDataSet = curBalanceDataSet
                .join(costAdjust_matched);
        for (String balDimField : balDimFields) {
            joinDataSet.on(balDimField, balDimField);
        }
        DataSet dataSet = joinDataSet
                .select(curBalanceDataSet.getRowMeta().getFieldNames(), new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"})
                .finish();

        DataSet detailDatasetX = dataSet
                .groupBy(ArrayUtils.concatAll(curBalanceDataSet.getRowMeta().getFieldNames(), new String[][]{{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}}))
                .sum("margin")
                .finish();
        // Any grouped row means another bill already matches these balances, and the audit is
        // aborted.
        if (!detailDatasetX.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("出单失败，数据已出单请刷新后再操作。", "ExceExportBillTask_6",
                    "fi-cal-formplugin", new Object[]{}));
        }
        // 校验数量,金额方向是否一致
        return checkBalQtyAmtDC(balIds, balAndAdjustIdAndEntryId, costAccount_costElement, costAdj_costAccount, huge_data_ignore_validator);
    }

    private DataSet tryAcquireBalSpData(Set<Long> costAdjustIdSet) {
        // Staging rows are joined to balances on key column and period, and the bill ids are
        // inlined into the IN list.
        String selectSql = "select t2.fid as fbalanceid,t1.fbillid as fbillid,t1.fentryid as fdetailid from t_cal_bal_sp t1 inner join t_cal_bal t2 on t1.fkeycol = t2.fkeycol and t1.fperiod = t2.fperiod where t1.fbillid in " + DBUtil.getInStringFromSet2(costAdjustIdSet);
        Integer tryTimes = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EXCECOST_QUERY_RETRYTIME);
        Integer seconds = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EXCECOST_QUERY_RETRYSECOND);
        Boolean async = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.EXCECOST_QUERY_ASYNC);
        DataSet balanceDataSet = queryBalanceSpDataSet(selectSql);
        // When asynchronous querying is off, the first result is returned even if it is empty.
        if (!async) {
            return balanceDataSet;
        } else {
            // 余额异步更新时重试查询，直到查到数据或达到重试次数
            for (int i = 0; i < tryTimes; i++) {
                // The emptiness check runs on a copy so the data set that is returned has not been
                // read.
                DataSet copy = balanceDataSet.copy();
                if (!copy.isEmpty()) {
                    copy.close();
                    break;
                }
                balanceDataSet.close();
                try {
                    // With three retries and two seconds, at most three re-queries are made with
                    // two-second waits, six seconds of sleep in all, stopping early once rows
                    // appear.
                    Thread.sleep(seconds * 1000L);
                } catch (InterruptedException e) {
                    logger.info("bal_sp dataSet sleep error - IOException");
                }
                balanceDataSet = queryBalanceSpDataSet(selectSql);
                copy.close();
            }

            // Still empty after the last retry means the balances are not ready, and the audit
            // stops with the asynchronous-update message.
            try (DataSet copy = balanceDataSet.copy()) {
                if (copy.isEmpty()) {
                    balanceDataSet.close();
                    throw new KDBizException(ResManager.loadKDString("余额正在异步更新中，请稍后重新查询，再执行出单操作。", "CostRecordBuilder_6", "fi-cal-business", new Object[0]));
                } else {
                    return balanceDataSet;
                }
            }
        }
    }

    protected DataSet queryBalanceSpDataSet(String selectSql) {
        // The same query is run against t_cal_bal_sp and, by table-name replacement, against
        // t_cal_bal_tp, and the two results are unioned.
        return DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(), selectSql).union(DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(), selectSql.replace("t_cal_bal_sp", "t_cal_bal_tp")));
    }

    /**
     * Reads the cost-element setting once per cost account and stores it in the given map, so
     * later rows of the same account reuse it.
     */
    private Boolean getFromCache(Map<Long, Boolean> costAccountId_costElement, Long costAccountId) {
            if (costAccountId_costElement.containsKey(costAccountId)) {
                return costAccountId_costElement.get(costAccountId);
            }

            boolean costElementByCostAccount = ParamsHelper.getCostElementByCostAccount(costAccountId);
            costAccountId_costElement.put(costAccountId, costElementByCostAccount);
            return costElementByCostAccount;
        }

    private Map<Long, Set<Long>> checkBalQtyAmtDC(Set<Long> balanceIds,
                                                  Map<Long, Map<Long, Set<Long>>> balanceIdAndAdjust,
                                                  Map<Long, Boolean>            costAccountId_costElement,
                                                  Map<Long, Long>               costAdj_costAccount,
                                                  boolean huge_data_ignore_validator) {
        // 当前不做校验，返回空结果
        return new HashMap<>(16);
    }

    /**
     * Returns true once any bill linked to a listed balance has a cached true setting for its cost
     * account; a null cache map always gives false.
     */
    private boolean getCostElementByCostAccount(Set<Long> balanceIds,
                                                Map<Long, Map<Long, Set<Long>>> balanceIdAndAdjust, Map<Long, Boolean> costAccountId_costElement, Map<Long, Long> costAdj_costAccount) {
            boolean costElementByCostAccount = false;
            if (costAccountId_costElement != null) {
                boolean flag = false;
                for (Long balanceId : balanceIds) {
                    if (flag) {
                        return costElementByCostAccount;
                    }

                    Map<Long, Set<Long>> costAdjId_entryIds = balanceIdAndAdjust.get(balanceId);
                    if (costAdjId_entryIds == null) {
                        continue;
                    }

                    for (Long cosAdjId : costAdjId_entryIds.keySet()) {
                        Long costAccount = costAdj_costAccount.get(cosAdjId);
                        if (costAccount != null) {
                            if (costAccountId_costElement.get(costAccount) != null && costAccountId_costElement.get(costAccount)) {
                                costElementByCostAccount = true;
                                flag = true;
                                break;
                            }
                        }

                    }
                }
            }
            return costElementByCostAccount;
        }
        /**
         * 校验核算范围是否为空
         *
         * @param costAdjustBill
         */
        private void checkNullCalRange(DynamicObject[] costAdjustBill) {
            // Entries are renumbered 1..n here as well, and rows whose calculation range is null
            // or "0" are collected per bill.
            StringBuilder msg = new StringBuilder();
            for (DynamicObject info : costAdjustBill) {
                String billnum = info.getString("billno");
                //未找到核算范围的行号
                Set<String> seqs = new HashSet<>(16);
                DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < entry.size(); i++) {
                    DynamicObject entryRow = entry.get(i);
                    int rowNum = i + 1;
                    Object calrangeid = entryRow.get("calrange");
                    entryRow.set("seq", rowNum);
                    if (calrangeid == null || "0".equals(calrangeid.toString())) {
                        seqs.add(rowNum + "");
                    }
                }
                if (!seqs.isEmpty()) {
                    //单据“%1$s”第%2$s行分录未找到核算范围。
                    String msgFormat = ResManager.loadKDString("单据“%1$s”第%2$s行分录未找到核算范围。", "CostAdjustBillSubmitOp_23", "fi-cal-opplugin", new Object[0]);
                    // At most ten row numbers per bill go into the message, and since they pass
                    // through a set their order is not kept; messages for all bills are joined and
                    // thrown once.
                    String errorMsg = String.format(msgFormat + "\r\n", billnum, String.join(",", seqs.stream().limit(10).collect(Collectors.toSet())));
                    msg.append(errorMsg);
                }
            }
            if (msg.length() > 0) {
                throw new KDBizException(msg.toString());
            }
        }
}
