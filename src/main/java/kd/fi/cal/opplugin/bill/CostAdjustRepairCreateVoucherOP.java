/*
 * Repairs cost adjustment bills whose voucher generation was not written back. Inside the
 * transaction it collects the selected bills' primary keys and passes them to
 * CostAdjustRepairWriteBackHelper.repairSelCreateVoucher, logging the count before and after.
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

/**
 * 成本调整单修复：生成凭证未反写，在 beginOperationTransaction 内调用修复逻辑。
 */
public class CostAdjustRepairCreateVoucherOP extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CostAdjustRepairCreateVoucherOP.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the id is loaded, because the helper is given primary keys alone.
        e.getFieldKeys().add("id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] costAdjusts = e.getDataEntities();
        // An empty or null selection is logged and skipped without calling the helper.
        if (costAdjusts == null || costAdjusts.length == 0) {
            logger.info("CostAdjustRepairCreateVoucherOP-beginOperationTransaction: 无选中数据，跳过");
            return;
        }
        // Collecting the keys into a set drops duplicates, so the logged count is the number of
        // distinct bills.
        Set<Object> costAdjustIds = new HashSet<Object>(costAdjusts.length);
        for (DynamicObject costAdjust : costAdjusts) {
            costAdjustIds.add(costAdjust.getPkValue());
        }
        logger.info("CostAdjustRepairCreateVoucherOP-beginOperationTransaction: 开始修复生成凭证未反写，成本调整单数量={}", costAdjustIds.size());
        try {
            CostAdjustRepairWriteBackHelper helper = new CostAdjustRepairWriteBackHelper();
            helper.repairSelCreateVoucher(costAdjustIds);
            logger.info("CostAdjustRepairCreateVoucherOP-beginOperationTransaction: 修复完成，成本调整单数量={}", costAdjustIds.size());
        } catch (Exception ex) {
            logger.error("CostAdjustRepairCreateVoucherOP-beginOperationTransaction: 修复异常", ex);
            throw new RuntimeException(ResManager.loadKDString("修复成本调整单生成凭证反写异常，请查看日志。", "CostAdjustRepairCreateVoucherOP_0", "fi-cal-opplugin", new Object[0]), ex);
        }
    }
}
