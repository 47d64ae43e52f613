/*
 * Operation plugin that repairs voucher write-back information for the selected cost records
 * inside the operation transaction. It collects each record's primary key and passes the whole set
 * in one call to VoucherWriteBackRepairHelper.repairSelCreateVoucher. Any exception from that call
 * is logged and rethrown as a RuntimeException with a localized message, so the operation fails
 * instead of finishing quietly.
 */
package kd.fi.cal.opplugin.bill;

import java.util.HashSet;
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
 * 批量修复未生成凭证反写信息
 *
 */
public class CostRecordRepairCreateVoucherOP extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CostRecordRepairCreateVoucherOP.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the key is needed, because beginOperationTransaction reads nothing but getPkValue
        // from each record.
        e.getFieldKeys().add("id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] costRecords = e.getDataEntities();
        if (costRecords == null || costRecords.length == 0) {
            logger.info("CostRecordRepairCreateVoucherOP-beginOperationTransaction: 无选中数据，跳过");
            return;
        }

        // A set drops repeated keys, so the helper and the logged count see distinct records only;
        // it is sized to the array length.
        Set<Object> costRecordIds = new HashSet<>(costRecords.length);
        for (DynamicObject costRecord : costRecords) {
            costRecordIds.add(costRecord.getPkValue());
        }

        logger.info("CostRecordRepairCreateVoucherOP-beginOperationTransaction: 开始修复生成凭证未反写，成本记录数量={}", costRecordIds.size());

        try {
            VoucherWriteBackRepairHelper helper = new VoucherWriteBackRepairHelper();
            helper.repairSelCreateVoucher(costRecordIds);
            logger.info("CostRecordRepairCreateVoucherOP-beginOperationTransaction: 修复完成，成本记录数量={}", costRecordIds.size());
        } catch (Exception ex) {
            logger.error("CostRecordRepairCreateVoucherOP-beginOperationTransaction: 修复异常", ex);
            // The original exception is kept as the cause, so the full stack is still in the error
            // log.
            throw new RuntimeException(ResManager.loadKDString(
                    "修复核算成本记录生成凭证反写异常，请查看日志。",
                    "CostRecordRepairCreateVoucherOP_0", "fi-cal-opplugin"), ex);
        }
    }
}
