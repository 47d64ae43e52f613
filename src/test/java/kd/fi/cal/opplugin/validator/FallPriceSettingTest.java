package kd.fi.cal.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class FallPriceSettingTest {

    @Test
    void mtoValidatorAsksForTheConfiguredCodeOfAConfiguredPartOnSubmitOnly() {
        Scenario.load("scenarios/fallprice/bills.json");
        assertTrue(OperationServiceHelper.executeOperate("save", "cal_fallprice_setting", new Object[]{9301L}, OperateOption.create()).isSuccess());
        OperationResult refused = OperationServiceHelper.executeOperate("submit", "cal_fallprice_setting", new Object[]{9301L}, OperateOption.create());
        assertEquals("请填写“物料”第2行：“定制编码”。", refused.getAllErrorOrValidateInfo().get(0).getMessage());

        DynamicObject setting = BusinessDataServiceHelper.loadSingle(9301L, "cal_fallprice_setting");
        setting.getDynamicObjectCollection("entryentity").get(1).set("configuredcode", 8001L);
        OperationResult result = OperationServiceHelper.executeOperate("submit", "cal_fallprice_setting", new DynamicObject[]{setting}, OperateOption.create());
        assertTrue(result.isSuccess());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(9301L, "cal_fallprice_setting").getString("status"));
    }
}
