/*
 * Operation plugin that repairs write-back information for deleted vouchers on the selected cost
 * records. Each record can hold up to five voucher ids in separate fields. Records are grouped
 * under every non-zero voucher id, and each voucher gets a type letter. Both maps go to
 * VoucherWriteBackRepairHelper.repairSelDeleteVoucher in one call. onPreparePropertys loads
 * exactly the fields that beginOperationTransaction reads, so the two lists must change together.
 * If no selected record carries any voucher id, the helper is not called.
 */
package kd.fi.cal.opplugin.bill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.repairtools.VoucherWriteBackRepairHelper;

/**
 * 批量修复未删除凭证反写信息
 *
 */
public class CostRecordRepairDeleteVoucherOP extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CostRecordRepairDeleteVoucherOP.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each voucher field added here is read by name through the voucherFields table below, so
        // a field left out here would not be loaded for that read.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("fivoucherid");
        e.getFieldKeys().add("tempvoucherid");
        e.getFieldKeys().add("dischargevoucherid");
        e.getFieldKeys().add("carryovervoucherid");
        e.getFieldKeys().add("feevoucherid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] costRecords = e.getDataEntities();
        if (costRecords == null || costRecords.length == 0) {
            logger.info("CostRecordRepairDeleteVoucherOP-beginOperationTransaction: 无选中数据，跳过");
            return;
        }

        // voucherId -> Set<costrecordId>
        Map<Long, Set<Long>> voucherId2Records = new HashMap<>(16);
        // voucherId -> voucherType (A/B/C/D/E)
        Map<Long, String> voucherTypeMap = new HashMap<>(16);

        // Each pair links a type letter to the field that holds that kind of voucher id. If the
        // same voucher id sits in two fields, put keeps the letter of the later pair.
        String[][] voucherFields = {{"A", "fivoucherid"}, {"B", "tempvoucherid"}, {"C", "dischargevoucherid"}, {"D", "carryovervoucherid"}, {"E", "feevoucherid"}};

        for (DynamicObject costRecord : costRecords) {
            long costRecordId = costRecord.getLong("id");

            for (String[] vf : voucherFields) {
                String voucherType = vf[0];
                long voucherId = costRecord.getLong(vf[1]);
                // Zero means the field holds no voucher, so it adds nothing to either map.
                if (voucherId == 0) {
                    continue;
                }
                // Records that share a voucher are merged under it. For example, records 1 and 2
                // both with fivoucherid 500 give 500 -> {1, 2}.
                voucherId2Records.computeIfAbsent(voucherId, k -> new HashSet<>(16)).add(costRecordId);
                voucherTypeMap.put(voucherId, voucherType);
            }
        }

        // Reached when all five voucher fields are zero on every selected record.
        if (voucherId2Records.isEmpty()) {
            logger.info("CostRecordRepairDeleteVoucherOP-beginOperationTransaction: 成本记录上无凭证ID，无需修复");
            return;
        }

        logger.info("CostRecordRepairDeleteVoucherOP-beginOperationTransaction: 开始修复删除凭证未反写，涉及凭证数={}", voucherId2Records.size());

        try {
            VoucherWriteBackRepairHelper helper = new VoucherWriteBackRepairHelper();
            helper.repairSelDeleteVoucher(voucherId2Records, voucherTypeMap);
            logger.info("CostRecordRepairDeleteVoucherOP-beginOperationTransaction: 修复完成");
        } catch (Exception ex) {
            logger.error("CostRecordRepairDeleteVoucherOP-beginOperationTransaction: 修复异常", ex);
            // The localized message sends the user to the log, where the exception was written
            // just before.
            throw new RuntimeException(ResManager.loadKDString(
                    "修复核算成本记录删除凭证反写异常，请查看日志。",
                    "CostRecordRepairDeleteVoucherOP_0", "fi-cal-opplugin"), ex);
        }
    }
}
