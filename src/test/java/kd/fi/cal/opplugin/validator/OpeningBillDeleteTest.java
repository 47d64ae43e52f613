package kd.fi.cal.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class OpeningBillDeleteTest {

    @Test
    void deleteRefusedWhileAuditedInventoryOpeningBillNeedsIt() {
        Scenario.load("scenarios/openingbill/initbill.json");
        OperationResult result = OperationServiceHelper.executeOperate("delete", "cal_initbill",
                new Object[]{12001L, 12002L}, OperateOption.create());
        String messages = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
        assertFalse(result.isSuccess());
        assertTrue(messages.contains("初始库存单同步生成的单据，不允许删除。"), messages);
        assertTrue(QueryServiceHelper.exists("cal_initbill", 12001L));
        assertFalse(QueryServiceHelper.exists("cal_initbill", 12002L));
    }
}
