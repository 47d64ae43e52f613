/*
 * Saves two new inner settlement parameter objects that both use profit center 601, which the test
 * stores. Object 80 has one datainfo_s row, empty as it is, and object 81 has none. Only 80 saves.
 * The single error is tied to key 81 and asks for the supplier profit center's business parameter
 * rows.
 */
package kd.fi.cal.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class InnerSettleParamTest {

    @Test
    void saveNeedsTheParameterRowsOfTheSideWithAProfitCenter() {
        Scenario.load("examples/settings-reexecute.json");
        Scenario.store("cal_bd_profitcenter", "[{\"id\": 601, \"number\": \"PC1\", \"name\": \"Profit 1\"}]");
        OperationResult result = OperationServiceHelper.executeOperate("save", "cal_innersettleparam", Scenario.build("cal_innersettleparam",
                JSON.parseArray("[{\"id\": 80, \"profitcenter\": 601, \"datainfo_s\": [{}]}, {\"id\": 81, \"profitcenter\": 601}]")), OperateOption.create());
        assertEquals(List.of(80L), result.getSuccessPkIds());
        IOperateInfo error = result.getAllErrorOrValidateInfo().get(0);
        assertEquals("请输入供应方利润中心的业务参数信息。", error.getMessage());
        assertEquals(81L, error.getPkValue());
    }
}
