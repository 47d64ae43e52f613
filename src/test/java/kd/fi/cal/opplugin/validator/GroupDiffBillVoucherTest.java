/*
 * Generates vouchers for group difference bills 6001, 6002 and 6003 in one call. No bill succeeds,
 * and each is refused with its own message: missing org and creation type, a bookdate before the
 * current period, and a write-off type under a reversal method whose vouchers are left to
 * payables.
 */
package kd.fi.cal.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.cal.opplugin.OperationAsserts.messageList;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class GroupDiffBillVoucherTest {

    @Test
    void generateVoucherChecksEveryBill() {
        Scenario.load("scenarios/voucher/adjust.json");
        OperationResult result = OperationServiceHelper.executeOperate("generatevoucher", "cal_groupdiffbill",
                new Object[]{6001L, 6002L, 6003L}, OperateOption.create());
        // No bill succeeds, and a message is returned for every one, not only the first.
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals(List.of("请输入核算组织和创建类型。", "记账日期必须大于等于当前期间。",
                "暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的差异单不允许手工生成凭证，凭证统一由应付模块处理。"),
                messageList(result));
    }
}
