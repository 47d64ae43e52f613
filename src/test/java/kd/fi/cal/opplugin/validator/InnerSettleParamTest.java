package kd.fi.cal.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class InnerSettleParamTest {

    @Test
    void saveNeedsTheParameterRowsOfTheSideWithAProfitCenter() {
        Scenario.load("scenarios/setting/settings.json");
        OperationResult result = OperationServiceHelper.executeOperate("save", "cal_innersettleparam",
                new Object[]{80L, 81L}, OperateOption.create());
        assertEquals(List.of(80L), result.getSuccessPkIds());
        IOperateInfo error = result.getAllErrorOrValidateInfo().get(0);
        assertEquals("请输入供应方利润中心的业务参数信息。", error.getMessage());
        assertEquals(81L, error.getPkValue());
    }
}
