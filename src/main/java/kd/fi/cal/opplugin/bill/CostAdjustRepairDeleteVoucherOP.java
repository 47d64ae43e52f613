/*
 * Runs a repair on the selected cost adjustment bills as an operation plugin: it gathers their
 * primary keys and passes them in one call to
 * CostAdjustRepairWriteBackHelper.repairSelDeleteVoucher during the transaction phase, logging
 * before and after and turning any failure into a localized runtime error.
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
import kd.fi.cal.business.repairtools.CostAdjustRepairWriteBackHelper;

public class CostAdjustRepairDeleteVoucherOP  extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CostAdjustRepairDeleteVoucherOP.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the primary key is loaded, because nothing else on the bills is read.
        e.getFieldKeys().add("id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] costAdjusts = e.getDataEntities();
        // With no selected bills, the helper is never called.
        if (costAdjusts == null || costAdjusts.length == 0) {
            logger.info("CostAdjustRepairDeleteVoucherOP-beginOperationTransaction: 无选中数据，跳过");
            return;
        }
        // A set collapses duplicate keys, so the logged count can be smaller than the array
        // length.
        Set<Object> costAdjustIds = new HashSet<>(costAdjusts.length);
        for (DynamicObject costAdjust : costAdjusts) {
            costAdjustIds.add(costAdjust.getPkValue());
        }
        logger.info("CostAdjustRepairDeleteVoucherOP-beginOperationTransaction: 开始修复删除凭证未反写，成本调整单数量={}", Integer.valueOf(costAdjustIds.size()));
        try {
            new CostAdjustRepairWriteBackHelper().repairSelDeleteVoucher(costAdjustIds);
            logger.info("CostAdjustRepairDeleteVoucherOP-beginOperationTransaction: 修复完成，成本调整单数量={}", Integer.valueOf(costAdjustIds.size()));
        } catch (Exception ex) {
            logger.error("CostAdjustRepairDeleteVoucherOP-beginOperationTransaction: 修复异常", ex);
            // The wrapped exception keeps the original cause and makes the operation fail with a
            // localized message instead of completing.
            throw new RuntimeException(ResManager.loadKDString("修复成本调整单删除凭证反写异常，请查看日志。",
                    "CostAdjustRepairDeleteVoucherOP_0", "fi-cal-opplugin"), ex);
        }
    }
}
