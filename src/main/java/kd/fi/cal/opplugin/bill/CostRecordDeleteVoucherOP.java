/*
 * Deletes the vouchers linked to the selected cost records and then keeps the records' flags and
 * the operation result in step with what was actually deleted. The operation key picks a voucher
 * type letter, A to E, which the validator uses to check the matching "has voucher" flag and
 * `getBuildVch` uses to pick the voucher-id column. After the transaction, vouchers are deleted
 * through the general-ledger `delete` operation or, in the DAP modes, through the
 * `IDeleteVoucherService` business service. Records whose deletion failed are written as
 * comma-joined ids to the option variable `errorids`, which `onReturnOperation` reads back to drop
 * them from the success list. For successful temporary-voucher deletions, child sub-entities lose
 * their `istempvoucher` mark.
 */
package kd.fi.cal.opplugin.bill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.constant.CreateXlaMode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.DeleteVoucherValidHelper;

/**
 * 删除凭证操作。
 *
 */
public class CostRecordDeleteVoucherOP extends AbstractOperationServicePlugIn {

    /**
     * Shared by the operation callbacks and the anonymous validator to log start, end and elapsed
     * milliseconds.
     */
    private static final Log logger = LogFactory.getLog(CostRecordDeleteVoucherOP.class);

    /**
     * Runs after the operation transaction with the records that passed validation; an empty or
     * null array ends it with no log and no deletion.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] costRecords = args.getDataEntities();
        if (costRecords == null || costRecords.length <= 0) {
            return;
        }
        String operationKey = args.getOperationKey();
        // Both calls map the same key, so `voucherType` and `pageVoucherType` always hold the same
        // letter, or null for an unmapped key.
        String voucherType = getVoucherTypeByOperationKey(operationKey);
        String pageVoucherType = getVoucherTypeByOperationKey(operationKey);
        long startTime = System.currentTimeMillis();
        logger.info("CostRecordDeleteVoucherOP.endOperationTransaction-开始，单据类型为" + voucherType + ",单量为" + costRecords.length + "条");
        // The returned list holds exactly two sets by position: index 0 is the ids of vouchers
        // that still exist in `gl_voucher`, and index 1 is the cost record ids whose voucher rows
        // matched their voucher's period.
        List<Object> list = getBuildVch(costRecords, voucherType);
        Set<Long> vPks = (Set<Long>) list.get(0);
        Set<Long> delRecordIds = (Set<Long>) list.get(1);
        // Nothing is deleted or cleared when none of the collected vouchers still exist, but the
        // end log is still written.
        if (vPks != null && !vPks.isEmpty()) {
            // Each entry maps a voucher id to its cost records; the code below uses those keys to
            // match voucher primary keys from error infos and success ids.
            Map<Long, DynamicObjectCollection> voucherMap = new DeleteVoucherValidHelper(null, vPks).getVoucherRecordColMap();
            OperateOption op = OperateOption.create();
            // These option variables are passed with the general-ledger delete call and have no
            // effect on the DAP service branch.
            op.setVariableValue("mechanism", "true");
            op.setVariableValue("source_of_bill", String.valueOf(true));
            op.setVariableValue("ishasright", String.valueOf(true));
            // 非DAP模式时直接调用总账删除凭证
            long startInvokeGlTime = System.currentTimeMillis();
            // Only the three DAP modes named here go to the service branch; any other mode value,
            // including one not matched, uses the direct general-ledger delete.
            String xlaMode = BuildXLAAndGLUtils.createXlaMode();
            if (!CreateXlaMode.DAP_NEW_CUS.getCode().equals(xlaMode) && !CreateXlaMode.DAP_REG_NEW.getCode().equals(xlaMode)
                    && !CreateXlaMode.DAP_REG_OPTION.getCode().equals(xlaMode)) {
                // Deletes by voucher id, not by cost record id, so a single voucher shared by
                // several records yields one error or one success for all of them.
                OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_voucher", vPks.toArray(), op);
                logger.info("CostRecordDeleteVoucherOP-调用总账delete耗时：" + (System.currentTimeMillis() - startInvokeGlTime) + "ms");
                // Each error's primary key is a voucher id, used to find the cost records that the
                // voucher covers.
                List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                StringBuilder errorbuilder = new StringBuilder();
                for (IOperateInfo error : errors) {
                    // With an empty voucher map the general-ledger errors are not copied into this
                    // operation's result and no `errorids` are recorded.
                    if (voucherMap.size() > 0) {
                        DynamicObjectCollection costRecordCollection = voucherMap.get(error.getPkValue());
                        OperateErrorInfo errorInfo = (OperateErrorInfo) error;
                        int index = 0;
                        StringBuilder errorOperaBuilder = new StringBuilder();
                        for (DynamicObject costRecord : costRecordCollection) {
                            String billno = costRecord.getString("billno");
                            // Only the bill numbers at index 0 through 10, the first eleven, go
                            // into the message prefix, while every record id still goes into the
                            // error id list.
                            if (index <= 10) {
                                errorOperaBuilder.append(billno);
                                errorOperaBuilder.append(",");
                            }
                            // Ids are appended across all failed vouchers into one builder, so
                            // `errorids` covers every record of every voucher that could not be
                            // deleted.
                            errorbuilder.append(costRecord.getLong("id"));
                            errorbuilder.append(",");
                            ++index;
                        }
                        // Example: records B1, B2, B3 give "B1,B2,B3:" before the original
                        // message; with eleven or more records, "......:" replaces ":" after the
                        // eleven listed numbers.
                        if (errorOperaBuilder.length() > 0) {
                            if (index > 10) {
                                errorInfo.setMessage(errorOperaBuilder.substring(0, errorOperaBuilder.length() - 1) + "......:" + errorInfo.getMessage());
                            } else {
                                errorInfo.setMessage(errorOperaBuilder.substring(0, errorOperaBuilder.length() - 1) + ":" + errorInfo.getMessage());
                            }
                        }
                        // Copies the rewritten error into this operation's own result so the user
                        // sees it against the cost record bill numbers.
                        operationResult.addErrorInfo(errorInfo);
                    }
                }
                // The trailing comma is cut before storing; example, ids 5 and 9 become "5,9".
                if (errorbuilder != null && errorbuilder.length() > 0) {
                    String errorids = errorbuilder.substring(0, errorbuilder.length() - 1);
                    this.getOption().setVariableValue("errorids", errorids);
                }
                List<Object> voucherList = result.getSuccessPkIds();
                // The flag cleanup runs in this branch only for the temporary-voucher key
                // "deletetempvoucher" (type B).
                if (!voucherList.isEmpty() && "B".equals(pageVoucherType)) {
                    Set<Long> voucherSet = new HashSet<>(voucherList.size());
                    for (Object id : voucherList) {
                        voucherSet.add((Long) id);
                    }
                    Set<Long> billSet = new HashSet<>(16);
                    // Collects the cost records of only the vouchers the general ledger reports as
                    // deleted, so records of failed vouchers keep their child flags.
                    for (Map.Entry<Long, DynamicObjectCollection> entry : voucherMap.entrySet()) {
                        if (!voucherSet.contains(entry.getKey())) {
                            continue;
                        }
                        DynamicObjectCollection coll = entry.getValue();
                        for (DynamicObject info : coll) {
                            billSet.add(info.getLong("id"));
                        }
                    }
                    if (!billSet.isEmpty()) {
                        clearChildBillTempVoucher(costRecords, billSet);
                    }
                }
            } else {
                // The entity name of the first record is used as the bill type for the whole
                // batch, so all selected records are assumed to share one entity type.
                String billType = costRecords[0].getDataEntityType().getName();
                Map<String, String> paramMap = new HashMap<>(2);
                // An empty map serializes to the JSON text "{}", so the service receives an empty
                // parameter object.
                String paramJsonStr = JSON.toJSONString(paramMap);
                // This service is called with cost record ids, not voucher ids; it returns null
                // when nothing failed, or else a JSON array of error infos.
                String errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "IDeleteVoucherService", "deleteVoucher", new Object[]{billType, delRecordIds, paramJsonStr});
                Set<Long> errorIds = new HashSet<>(16);
                StringJoiner errorIdStr = new StringJoiner(",");
                // The id-to-bill-number map is built only when there are errors, so the successful
                // path does no extra work here.
                if (errorMsg != null) {
                    Map<Long, String> idBillnoMap = new HashMap<>(costRecords.length);
                    for (DynamicObject costRecord : costRecords) {
                        idBillnoMap.put(costRecord.getLong("id"), costRecord.getString("billno"));
                    }
                    // Each parsed error's primary key is treated as a cost record id and cast to
                    // Long, matching the keys of `idBillnoMap`.
                    List<OperateErrorInfo> errorInfoList = JSON.parseArray(errorMsg, OperateErrorInfo.class);
                    for (OperateErrorInfo operateErrorInfo : errorInfoList) {
                        // A failed id is both removed later from the records to clean up and
                        // written to `errorids` so `onReturnOperation` drops it from the success
                        // list.
                        Long errorId = (Long) operateErrorInfo.getPkValue();
                        errorIds.add(errorId);
                        errorIdStr.add(errorId.toString());
                        String billNo = idBillnoMap.get(errorId);
                        // If the id is not among the selected records, the bill number lookup
                        // gives null and the prefix reads "null:".
                        operateErrorInfo.setMessage(billNo + ":" + operateErrorInfo.getMessage());
                        operationResult.addErrorInfo(operateErrorInfo);
                    }
                    if (!errorIds.isEmpty()) {
                        this.getOption().setVariableValue("errorids", errorIdStr.toString());
                    }
                }
                // Modifies the set returned by `getBuildVch` in place; what remains are records
                // whose vouchers the service deleted. Unlike the direct branch, this cleanup is
                // not limited to type B.
                delRecordIds.removeAll(errorIds);
                // 清除删除成功单据的子单据暂估凭证标识
                if (!delRecordIds.isEmpty()) {
                    clearChildBillTempVoucher(costRecords, delRecordIds);
                }
            }
        }
        logger.info("CostRecordDeleteVoucherOP.endOperationTransaction-结束，单据类型为" + voucherType + ",单量为" + costRecords.length + "条，耗时：" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * 清除子单据暂估凭证
     *
     * @param costRecords 成本核算单
     * @param billSet     凭证已删除的单据ID
     */
    private void clearChildBillTempVoucher(DynamicObject[] costRecords, Set<Long> billSet) {

        // Collects the ids that pass both filters: the record's flags and membership in `billSet`.
        Set<Long> billIds = new HashSet<>(costRecords.length);
        for (DynamicObject info : costRecords) {
            boolean issplitCreate = info.getBoolean("issplitcreate");
            // 仅处理非拆分生成且冲回方式为BILLCOMECLEAR的单据
            String dischargeType = info.getString("dischargetype");
            // Records created by splitting, or with any other discharge type, are skipped even
            // when their voucher was deleted.
            if (!issplitCreate && DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)) {
                if (billSet.contains(info.getLong("id"))) {
                    billIds.add(info.getLong("id"));
                }
            }
        }
        if (!billIds.isEmpty()) {
            // Sub-entities are matched through their entry's ancestor bill id, so every child row
            // descended from a qualifying record is reset.
            QFilter q = new QFilter("entry.ancestorbillid", "in", billIds);
            DynamicObject[] infos = BusinessDataServiceHelper.load(
                    "cal_costrecord_subentity", "id,istempvoucher", q.toArray());
            for (DynamicObject info : infos) {
                // Stores the character '0' into the field as the cleared value of the
                // temporary-voucher mark.
                info.set("istempvoucher", '0');
            }
            // Saved in one batch after all are changed; with no matching sub-entities the array is
            // empty.
            SaveServiceHelper.save(infos);
        }
    }

    /**
     * 根据前端页面入口获取凭证类型
     *
     * @param operationKey 单据操作key
     * @return 凭证类型
     */
    private String getVoucherTypeByOperationKey(String operationKey) {
        String voucherType = null;
        // Any key not listed returns null, which leaves the voucher-id column empty in
        // `getBuildVch` and makes the validator skip every type-specific check; a null key throws
        // NullPointerException from the string switch.
        switch (operationKey) {
            case "deletefivoucher":
                voucherType = "A";
                break;
            case "deletetempvoucher":
                voucherType = "B";
                break;
            case "deletedischargevoucher":
                voucherType = "C";
                break;
            case "delcarryovervoucher":
                voucherType = "D";
                break;
            case "delfeevoucher":
                voucherType = "E";
                break;
        }
        return voucherType;
    }

    /**
     * 根据单据类型获取凭证集合
     *
     * @param costRecords 当前选中单据
     * @param voucherType 凭证类型
     * @return 存在的凭证ID集合与待删除的单据ID集合
     */

    private List<Object> getBuildVch(DynamicObject[] costRecords, String voucherType) {
        // The list carries two differently purposed sets, so callers must read them by position
        // and cast.
        List<Object> list = new ArrayList<>();
        Set<Long> existsVoucherIdSet = new HashSet<>(costRecords.length);
        Set<Long> delCostRecordIds = new HashSet<>(costRecords.length);
        Set<Long> voucherIdSet = new HashSet<>(costRecords.length);
        // Groups record ids by the voucher id stored on each record, since several records can
        // point to one voucher.
        Map<Long, Set<Long>> voucherRecordMap = new HashMap<>(512);
        Map<Long, Long> periodMap = new HashMap<>();
        Set<Long> costRecordIdSet = new HashSet<>(costRecords.length);
        // The letters match those from `getVoucherTypeByOperationKey`; an unknown letter leaves
        // the column name empty.
        String voucherIdCol = "";
        if ("A".equals(voucherType)) {
            // 正式凭证
            voucherIdCol = "fivoucherid";
        } else if ("B".equals(voucherType)) {
            // 暂估凭证
            voucherIdCol = "tempvoucherid";
        } else if ("C".equals(voucherType)) {
            // 冲回凭证
            voucherIdCol = "dischargevoucherid";
        } else if ("D".equals(voucherType)) {
            // 结转凭证
            voucherIdCol = "carryovervoucherid";
        } else if ("E".equals(voucherType)) {
            // 费用凭证
            voucherIdCol = "feevoucherid";
        }
        for (DynamicObject costRecord : costRecords) {
            long voucherId = costRecord.getLong(voucherIdCol);
            long costRecordId = costRecord.getLong("id");
            costRecordIdSet.add(costRecordId);
            // This set first holds each record's own voucher id and later also gathers matching
            // voucher ids from `cal_voucher`, which then go to the existence check.
            voucherIdSet.add(voucherId);
            Set<Long> costRecordSet = voucherRecordMap.get(voucherId);
            if (costRecordSet != null) {
                costRecordSet.add(costRecordId);
            } else {
                Set<Long> set = new HashSet<>();
                set.add(costRecordId);
                voucherRecordMap.put(voucherId, set);
            }
        }
        // Reads the period of each record's own voucher; a record whose voucher is missing from
        // `gl_voucher` gets no period entry.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), "gl_voucher", "id,period",
                new QFilter("id", "in", voucherIdSet).toArray(), null)) {

            for (Row row : dataSet) {
                Set<Long> costRecordSet = voucherRecordMap.get(row.getLong("id"));
                if (costRecordSet != null && !costRecordSet.isEmpty()) {
                    for (long costRecordId : costRecordSet) {
                        // Every record under the same voucher gets that voucher's period, keyed by
                        // record id.
                        periodMap.put(costRecordId, row.getLong("period"));
                    }
                }
            }
        }

        // Looks up the voucher link rows for the selected records restricted to the same type
        // letter, so only links of the voucher kind being deleted are considered.
        QFilter q = new QFilter("costrecordid", "in", costRecordIdSet);
        q.and("vouchertype", "=", voucherType);
        try (DataSet voucherDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_voucher", "voucherid,costrecordid,periodid",
                q.toArray(), null)) {
            for (Row row : voucherDataSet) {
                long costRecordId = row.getLong("costrecordid");
                long voucherId = row.getLong("voucherid");
                Long period = row.getLong("periodid");
                Long curPeriod = periodMap.get(costRecordId);
                // A link counts only if its period equals the record's voucher period; example, a
                // record whose voucher is in period 7 keeps a link row with period 7 and skips one
                // with period 6. Matching rows also mark the record for the service deletion.
                if (period != null && curPeriod != null && period.longValue() == curPeriod.longValue()) {
                    voucherIdSet.add(voucherId);
                    delCostRecordIds.add(costRecordId);
                }
            }
        }

        // Loads only ids so the final set contains just vouchers still present in `gl_voucher`;
        // stale ids are dropped.
        q = new QFilter("id", "in", voucherIdSet);
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "id", new QFilter[]{q});
        for (DynamicObject voucher : vouchers) {
            existsVoucherIdSet.add(voucher.getLong("id"));
        }
        list.add(existsVoucherIdSet);
        list.add(delCostRecordIds);
        return list;

    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The operation loads only the fields listed here, and the validator, `getBuildVch` and
        // `clearChildBillTempVoucher` read these values from the records.
        args.getFieldKeys().add("vouchertype");
        args.getFieldKeys().add("isfivoucher");
        args.getFieldKeys().add("istempvoucher");
        args.getFieldKeys().add("isdischargevoucher");
        args.getFieldKeys().add("iscostcarryover");
        args.getFieldKeys().add("isfeevoucher");
        args.getFieldKeys().add("fivouchernum");
        args.getFieldKeys().add("tempvouchernum");
        args.getFieldKeys().add("dischargevouchernum");
        args.getFieldKeys().add("carryovervouchernum");
        args.getFieldKeys().add("feevouchernum");
        args.getFieldKeys().add("fivoucherid");
        args.getFieldKeys().add("tempvoucherid");
        args.getFieldKeys().add("dischargevoucherid");
        args.getFieldKeys().add("carryovervoucherid");
        args.getFieldKeys().add("feevoucherid");
        args.getFieldKeys().add("billnumber");
        args.getFieldKeys().add("dischargetype");
        args.getFieldKeys().add("billno");
        args.getFieldKeys().add("costaccount");
        args.getFieldKeys().add("writeoffdate");
        args.getFieldKeys().add("writeofftype");
        args.getFieldKeys().add("writeoffstatus");
        args.getFieldKeys().add("bizentityobject");
        args.getFieldKeys().add("bizdate");
        args.getFieldKeys().add("isinitbill");
        args.getFieldKeys().add("issplitcreate");
        args.getFieldKeys().add("bookdate");

    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Rejects records that lack the voucher being deleted; records with errors do not reach
        // `endOperationTransaction`.
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                long startTime = System.currentTimeMillis();
                // Filled with the voucher id of each record for the current type, though only type
                // A uses the set afterward.
                Set<Long> voucherIdSet = new HashSet<>(32);
                String operationKey = super.getOperateKey();
                String vouchertype = getVoucherTypeByOperationKey(operationKey);
                logger.info("CostRecordDeleteVoucherOP-删除凭证开始校验，单据类型为" + vouchertype + "，单量为" + dataEntities.length + "条");
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject costRecord = dataEntity.getDataEntity();
                    Object costAccount = costRecord.get("costaccount");
                    long costAccountId = 0L;
                    if (costAccount instanceof DynamicObject) {
                        costAccountId = ((DynamicObject) costAccount).getLong("id");
                    } else if (costAccount instanceof Long) {
                        costAccountId = (Long) costAccount;
                    }
                    if ("A".equals(vouchertype)) {
                        // 正式凭证
                        voucherIdSet.add(costRecord.getLong("fivoucherid"));
                    } else if ("B".equals(vouchertype)) {
                        // 暂估凭证
                        voucherIdSet.add(costRecord.getLong("tempvoucherid"));
                    } else if ("C".equals(vouchertype)) {
                        // 冲回凭证
                        voucherIdSet.add(costRecord.getLong("dischargevoucherid"));
                    } else if ("D".equals(vouchertype)) {
                        // 结转凭证
                        voucherIdSet.add(costRecord.getLong("carryovervoucherid"));
                    } else if ("E".equals(vouchertype)) {
                        // 费用凭证
                        voucherIdSet.add(costRecord.getLong("feevoucherid"));
                    }
                }
                // For type A the set is replaced by ids of those collected vouchers whose
                // `cal_voucher` rows have source "C"; an empty result means no record is blocked
                // for that reason.
                if ("A".equals(vouchertype)) {
                    // 找出来源为C的正式凭证，这些凭证不允许手工删除
                    QFilter q = new QFilter("voucherid", "in", voucherIdSet);
                    q.and("vouchersource", "=", "C");
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "cal_voucher", "voucherid", q.toArray(), null)) {
                        // Cleared before filling so the set afterward holds only source-"C"
                        // vouchers, not all collected ones.
                        voucherIdSet.clear();
                        for (Row row : dataSet) {
                            voucherIdSet.add(row.getLong("voucherid"));
                        }
                    }
                }
                // Each record gets only the check for the current type; with a null type no check
                // runs and every record passes.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    if ("A".equals(vouchertype)) {
                        // 正式凭证
                        doValidate(dataEntity, voucherIdSet);
                    } else if ("B".equals(vouchertype)) {
                        // 暂估凭证
                        doTempValidate(dataEntity);
                    } else if ("C".equals(vouchertype)) {
                        // 冲回凭证
                        doDischargeValidate(dataEntity);
                    } else if ("D".equals(vouchertype)) {
                        // 结转凭证
                        doCarryOverValidate(dataEntity);
                    } else if ("E".equals(vouchertype)) {
                        // 费用凭证
                        doFeeValidate(dataEntity);
                    }
                }
                logger.info("CostRecordDeleteVoucherOP-删除凭证结束校验，单据类型为" + vouchertype + "，单量为" + dataEntities.length + "条，耗时：" + (System.currentTimeMillis() - startTime) + "ms");
            }

            // A missing formal-voucher flag ends the check with one message, so the source rule is
            // checked only for records that do have a formal voucher.
            private void doValidate(ExtendedDataEntity dataEntity, Set<Long> fiVoucherIds) {
                DynamicObject costRecord = dataEntity.getDataEntity();
                boolean isfivoucher = costRecord.getBoolean("isfivoucher");
                if (!isfivoucher) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("选中的单据尚未生成正式凭证或凭证已删除。", "CostRecordDeleteVoucherOP_3",
                                    "fi-cal-opplugin"));
                    return;
                }
                // A formal voucher whose id is among the source-"C" vouchers blocks deletion for
                // that record.
                if (!fiVoucherIds.isEmpty()) {
                    Long fiVoucherId = costRecord.getLong("fivoucherid");
                    if (fiVoucherIds.contains(fiVoucherId)) {
                        String error = ResManager.loadKDString("由应付反写生成的正式凭证不允许手工删除。", "CostRecordDeleteVoucherOP_8", "fi-cal-opplugin");
                        addErrorMessage(dataEntity, error);
                    }
                }
            }

            // The temporary-voucher check is stricter than the others: it requires both the flag
            // and a non-empty voucher number.
            private void doTempValidate(ExtendedDataEntity dataEntity) {
                DynamicObject costRecord = dataEntity.getDataEntity();
                boolean istempvoucher = costRecord.getBoolean("istempvoucher");
                // An empty number fails even when the flag is set, so a record with the flag but
                // no number is rejected.
                if (!istempvoucher || StringUtils.isEmpty(costRecord.getString("tempvouchernum"))) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("选中的单据尚未生成暂估凭证或凭证已删除。", "CostRecordDeleteVoucherOP_4",
                                    "fi-cal-opplugin"));
                }
            }

            // Only the discharge-voucher flag is checked; the voucher id is not compared with
            // anything.
            private void doDischargeValidate(ExtendedDataEntity dataEntity) {
                DynamicObject costRecord = dataEntity.getDataEntity();
                boolean isdischargevoucher = costRecord.getBoolean("isdischargevoucher");
                if (!isdischargevoucher) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("选中的单据尚未生成冲回凭证或凭证已删除。", "CostRecordDeleteVoucherOP_5",
                                    "fi-cal-opplugin"));
                }
            }

            // Uses the `iscostcarryover` flag as the marker that a carry-over voucher exists.
            private void doCarryOverValidate(ExtendedDataEntity dataEntity) {
                DynamicObject costRecord = dataEntity.getDataEntity();
                boolean iscarryover = costRecord.getBoolean("iscostcarryover");
                if (!iscarryover) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("选中的单据尚未生成成本结转凭证或凭证已删除。",
                                    "CostRecordDeleteVoucherOP_6", "fi-cal-opplugin"));
                }
            }

            // Passes when the fee-voucher flag is set, whatever the fee voucher id holds.
            private void doFeeValidate(ExtendedDataEntity dataEntity) {
                DynamicObject costRecord = dataEntity.getDataEntity();
                boolean isfeevoucher = costRecord.getBoolean("isfeevoucher");
                if (!isfeevoucher) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("选中的单据尚未生成费用凭证或凭证已删除。",
                                    "CostRecordDeleteVoucherOP_7", "fi-cal-opplugin"));
                }
            }
        });
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        super.onReturnOperation(args);

        // The variable is set by `endOperationTransaction` only when some deletion failed, so a
        // clean run leaves the success list unchanged.
        if (this.getOption().containsVariable("errorids")) {
            String errorids = this.getOption().getVariableValue("errorids");
            if (!StringUtils.isBlank(errorids)) {
                Set<Object> idList = new HashSet<>(16);
                // Each comma-separated part is parsed as a long; example, "5,9" yields ids 5 and
                // 9.
                String[] ids = errorids.split(",");
                for (String id : ids) {
                    Long recordId = Long.parseLong(id);
                    idList.add(recordId);
                }
                IOperationResult iOperationResult = args.getOperationResult();
                if (iOperationResult != null) {
                    List<Object> successList = iOperationResult.getSuccessPkIds();
                    if (successList != null && !successList.isEmpty()) {
                        // Removal relies on Long equality, so ids that failed at the voucher step
                        // no longer appear as successful records to the caller.
                        successList.removeAll(idList);
                    }
                }
            }
        }

    }

}
