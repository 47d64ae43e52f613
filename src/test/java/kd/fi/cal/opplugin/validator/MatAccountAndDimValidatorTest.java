package kd.fi.cal.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

class MatAccountAndDimValidatorTest {

    @BeforeEach
    void load() {
        Scenario.load("scenarios/ranges/matdim.json");
    }

    private static OperationResult submit() {
        return OperationServiceHelper.executeOperate("submit", "cal_bd_materialdimension", new Object[] {1403L}, OperateOption.create());
    }

    @Test
    void materialsAndGroupsWithBusinessDataUnderTheRangeAreRefusedUnlessTheParameterIsSet() {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : submit().getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        // Steel has cost records under R01; it also belongs to a sub-group of Metals.
        assertEquals(List.of("物料/物料分类已发生业务数据。物料:Steel 物料分类：Metals"), messages);
        CalDbParamServiceHelper.updateParam("ischeckexistdata", "1", 200L);
        assertTrue(submit().isSuccess());
    }
}
