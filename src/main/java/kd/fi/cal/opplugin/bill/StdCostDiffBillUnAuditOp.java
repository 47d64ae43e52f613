/*
 * Handles the unaudit operation for standard cost difference bills. Validators first check each
 * bill's creation type, vouchers on the bill and on downstream difference bills, and whether its
 * cost accounts are enabled in the system control entity. Inside the transaction it deletes
 * difference group bills unless a difference allocation runs, resets every entry status to A, and
 * reverses balance records. Option variables steer the path: ignoreop limits the work to balance
 * reversal, and with in-time entry calculation on, only bills the buffer pool did not take are
 * reversed here.
 */
package kd.fi.cal.opplugin.bill;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalDiffGroupBillHelper;
import kd.fi.cal.opplugin.validator.CalDiffBill4VoucherValidator;
import kd.fi.cal.opplugin.validator.CostAdjustBillUnAuditValidator;

/**
 * @Description 标准成本差异单反审核
 */
public class StdCostDiffBillUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Fields not listed here are not loaded on the data entities, so the transaction step and the
     * inline validator can read only these, such as costaccount.id/name, bookdate, createtype and
     * entryentity.groupdiffbillid.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("srcsys");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("costaccount.name");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("createtype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("costaccount") ;
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("isvoucher");
        e.getFieldKeys().add("storageorgunit");
        e.getFieldKeys().add("entryentity.lot");
        e.getFieldKeys().add("entryentity.adjustamt");
        e.getFieldKeys().add("entryentity.material") ;
        e.getFieldKeys().add("entryentity.warehouse") ;
        e.getFieldKeys().add("entryentity.location") ;
        e.getFieldKeys().add("entryentity.assist") ;
        e.getFieldKeys().add("entryentity.project") ;
        e.getFieldKeys().add("entryentity.ownertype") ;
        e.getFieldKeys().add("entryentity.owner") ;
        e.getFieldKeys().add("currency") ;
        e.getFieldKeys().add("period") ;
        e.getFieldKeys().add("entryentity.invbizdate") ;
        e.getFieldKeys().add("entryentity.invauditdate") ;
        e.getFieldKeys().add("entryentity.invbillnum") ;
        e.getFieldKeys().add("entryentity.invbizentityobject") ;
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.queuetype");
        e.getFieldKeys().add("entryentity.ecalstatus");
        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("calstatus");
        e.getFieldKeys().add("entryentity.srcbillid");
        e.getFieldKeys().add("entryentity.groupdiffbillid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] costAdjustBill = e.getDataEntities();
        //不是差异分摊时删除差异单分组
        if (!getOption().containsVariable("diffAlloc") || "false".equals(getOption().getVariableValue("diffAlloc"))) {
            {
                // Group deletion runs when diffAlloc is absent or equals exactly "false"; any
                // other value, such as "true", skips it.
                Set<Long> diffGroupIdSet = new HashSet<>(16);
                Set<Long> accountIdSet = new HashSet<>(16);
                for (DynamicObject dataEntity : costAdjustBill) {
                    // Account ids are gathered from every bill, even one whose entries carry no
                    // group id.
                    accountIdSet.add(dataEntity.getDynamicObject("costaccount").getLong("id"));
                    DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        Long groupDiffBillId = entry.getLong("groupdiffbillid");
                        // A null or zero group id means the entry belongs to no group, so an entry
                        // with groupdiffbillid 0 adds nothing.
                        if (groupDiffBillId!=null && Long.compare(groupDiffBillId,0L) != 0){
                            diffGroupIdSet.add(groupDiffBillId);
                        }
                    }
                }
                // Called with both sets even when no entry had a group id.
                CalDiffGroupBillHelper.deleteGroupDiffBill(diffGroupIdSet,accountIdSet);
            }
        }
        //分录状态置为A
        Set<Long> allBillIds = new HashSet<>(16);
        // The reset runs before the ignoreop early return, so that path also leaves entries at
        // status A.
        for (int i = 0; i < costAdjustBill.length; i++) {
            DynamicObject info = costAdjustBill[i];
            allBillIds.add(info.getLong("id"));
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entrys) {
                entryDyc.set("entrystatus", "A");
            }
        }
        //传入此标识时只执行余额表处理
        if (getOption().containsVariable("ignoreop")){
            // With ignoreop present, whatever its value, all bills go to balance reversal and the
            // in-time pool is skipped.
            updateNewBal(allBillIds);
            return;
        }
        //即时成本处理
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)){
            // isdeletebill is true unless the variable is present and equals "false".
            boolean isdeletebill = !getOption().containsVariable("isdeletebill") || !"false".equals(getOption().getVariableValue("isdeletebill"));
            IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(costAdjustBill, "cal_stdcostdiffbill", ActionEnum.UN_AUDIT.getValue(),isdeletebill);
            // The pool must be filled before getNoInPoolBillEntryIdMap is read, since that map
            // reports what the insert left out.
            handle.insertIntoPool();
            Map<Long,Set<Long>> noInPoolBillIdEntryIdMap = handle.getNoInPoolBillEntryIdMap();
            Set<Long> notInPoolBillIds = new HashSet<>(16);
            // Only the bill-id keys are used; the entry-id sets are ignored, so a bill with any
            // entry left out is reversed as a whole.
            for (Map.Entry<Long,Set<Long>> noInPoolBillIdEntryIdEnt: noInPoolBillIdEntryIdMap.entrySet()){
                notInPoolBillIds.add(noInPoolBillIdEntryIdEnt.getKey());
            }
            //只更新不在缓存队列中的单据
            updateNewBal(notInPoolBillIds);
        } else {
            //余额表处理
            updateNewBal(allBillIds);
        }

    }

    /**
     * Reverses balance records for the given bill ids under the cal_stdcostdiffbill entity,
     * passing null as the second argument; an empty set is passed on as is.
     */
    private void updateNewBal(Set<Long> allBillIds) {
        BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
        balanceOpInvoker.setEntity("cal_stdcostdiffbill");
        //业务单据处理
        balanceOpInvoker.invokeBalReverseOp(allBillIds, null);
    }

    /**
     * Two shared validators run first, then the inline one below.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //成本调整单反审核校验（公共校验）
        e.addValidator(new CostAdjustBillUnAuditValidator());

        //差异单凭证校验
        e.addValidator(new CalDiffBill4VoucherValidator());

        //反审核时，如果存在已关联下游的差异单，且已生成凭证，则不允许反审核
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                // One pass over the bills builds the id set, the id-to-entity map used to attach
                // errors, the account map and the earliest book date.
                ExtendedDataEntity[] billInfos = this.getDataEntities();
                //差异单id
                Set<Long> billIdSets = new HashSet<>(16);
                Map<Long, ExtendedDataEntity> billDataMap = new HashMap<>(16);
                Map<Long, String> costAccountNameMap = new HashMap<>(16);
                // Earliest non-null book date across the bills; bills booked on day 10 and day 3
                // give day 3. It becomes the lower bound of the sharding hint.
                Date minBookDate = null;
                for (ExtendedDataEntity billInfo : billInfos) {
                    // 单据对象数据
                    DynamicObject bill = billInfo.getDataEntity();

                    Long costAccountId = bill.getLong("costaccount.id");
                    String constAccountName = bill.getString("costaccount.name");

                    // Keyed by account id, so bills on the same account collapse to one entry. The
                    // map feeds the sharding hint and later the initialization check.
                    costAccountNameMap.put(costAccountId, constAccountName);

                    //差异单ID
                    billIdSets.add(bill.getLong("id"));
                    billDataMap.put(bill.getLong("id"), billInfo);
                    //差异单记账日期
                    Date bookDate = bill.getDate("bookdate");
                    if (bookDate != null) {
                        if (minBookDate == null) {
                            minBookDate = bookDate;
                        } else {
                            if (bookDate.before(minBookDate)) {
                                minBookDate = bookDate;
                            }
                        }
                    }

                    //非差异分摊、反核销、单据同步反审核时校验创建类型
                    if (!getOption().containsVariable("diffAlloc") && !getOption().containsVariable("unwriteoff") && !getOption().containsVariable("billSyncUnAudit")) {
                        // The check is skipped when diffAlloc, unwriteoff or billSyncUnAudit is
                        // present, whatever its value. This differs from the transaction step,
                        // which compares diffAlloc with "false".
                        String createtype = bill.getString("createtype");
                        //非手工新增的标准成本差异单不允许反审核
                        if (!StringUtils.isEmpty(createtype) && !"A".equals(createtype) && !"O".equals(createtype)) {
                            this.addErrorMessage(billInfo, ResManager.loadKDString("非手工新增的标准成本差异单不允许反审核。", "CostAdjustBillUnAuditOp_2", "fi-cal-opplugin", new Object[0]));
                        }
                    }
                }

                // billIdSets is never null here, so this only tests that at least one bill was
                // given.
                if (billIdSets != null && billIdSets.size() > 0) {
                    //忽略凭证校验的单据
                    Map ignoreVoucherMap = new HashMap<>(16);
                    if (getOption().containsVariable("ignorevouchermap")) {
                        String ignoreVoucherMapStr = getOption().getVariableValue("ignorevouchermap");
                        if (ignoreVoucherMapStr != null) {
                            // The map's keys are compared against id strings, so a bill whose id
                            // appears as a key is spared the voucher check below.
                            ignoreVoucherMap = SerializationUtils.fromJsonString(ignoreVoucherMapStr, Map.class);
                        }
                    }
                    //查询差异单是否已经生成凭证了，如果生成了，就提示不能反审核
                    QFilter filter = new QFilter("sourcebillid", "in", billIdSets);

                    // Any tracker row whose sourcebillid is one of these bills means a voucher
                    // exists for it.
                    DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid", new QFilter[]{filter});
                    if (daptrackers != null && daptrackers.size() > 0) {
                        for (DynamicObject info : daptrackers) {
                            Long id = info.getLong("sourcebillid");
                            if (ignoreVoucherMap.containsKey(id.toString())) {
                                continue;
                            }
                            ExtendedDataEntity billData = billDataMap.get(id);
                            if (billData != null) {
                                this.addErrorMessage(billData, ResManager.loadKDString("标准成本差异单已生成凭证，不允许反审核，请先删除标准成本差异单的凭证。", "StdCostDiffBillUnAuditOp_1", "fi-cal-opplugin", new Object[0]));
                            }
                        }
                    }

                    //查询下游关联的差异单如果已经生成凭证了，就提示不能反审核
                    QFilter costAdjustF = new QFilter("isvoucher", "=", '1');
                    // Downstream bills are difference bills of the same entity with isvoucher set
                    // whose entries point back to one of these bills through srcbillid.
                    costAdjustF.and("entryentity.srcbillid", "in", billIdSets);

                    //按成本账簿和记账日期指定分片区间
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_stdcostdiff", new ShardingHintContext.ShardingHintCondition[]{
                            new ShardingHintContext.ShardingHintCondition("fcostaccount", FilterType.in_range, costAccountNameMap.keySet()),
                            new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge,minBookDate)})) {
                        // The hint limits the t_cal_stdcostdiff scan to the collected accounts and
                        // to book dates on or after minBookDate. Each row is one entry, so a
                        // downstream bill with several entries pointing to the same source yields
                        // several rows.
                        try (DataSet oldDiffBillDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_stdcostdiffbill", "id,entryentity.srcbillid",
                                                                                     costAdjustF.toArray(), null)) {
                            for (Row row : oldDiffBillDataSet) {
                                Long srcbillid = row.getLong("entryentity.srcbillid");
                                // srcbillid maps the downstream row back to the bill being
                                // unaudited, and the error is attached to that bill.
                                ExtendedDataEntity billData = billDataMap.get(srcbillid );
                                if (billData != null ) {
                                    this.addErrorMessage(billData, ResManager.loadKDString("存在下游的差异单已生成凭证，不允许反审核，请先删除下游的差异单的凭证。", "CostAdjustBillUnAuditOp_6", "fi-cal-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
                //账簿未结束初始化，不允许反审核
                QFilter costAccountFilter = new QFilter("entry.costaccount", "in", costAccountNameMap.keySet());
                // Accounts with an enabled control entry are removed from the map; whatever
                // remains has not finished initialization.
                costAccountFilter.and("entry.isenabled", "=", Boolean.valueOf(true));
                DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount", costAccountFilter.toArray());
                for (DynamicObject costAccount : costAccounts) {
                    costAccountNameMap.remove(costAccount.getLong("entry.costaccount"));
                }
                // Unlike the per-bill errors above, this throws and stops the whole operation,
                // listing every remaining account name in one message.
                if (!costAccountNameMap.isEmpty()) {
                    String errorMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”未结束初始化，不允许反审核。", "CostAdjustBillUnAuditOp_3", "fi-cal-opplugin", new Object[0]), String.join("】,【", costAccountNameMap.values()));
                    throw new KDBizException(errorMsg);
                }
            }
        });
    }
}
