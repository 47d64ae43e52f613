/*
 * Builds an unsaved fall price setting whose setdimension includes configuredcode and which has
 * two material rows, 5001 and 5002. Save passes, but submit asks for the configured code of row 2.
 * After that field is set on the same in-memory object, submit passes.
 */
package kd.fi.cal.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.fi.cal.opplugin.OperationAsserts.assertOk;
import static kd.fi.cal.opplugin.OperationAsserts.messageList;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class FallPriceSettingTest {

    private static OperationResult run(String op, DynamicObject setting) {
        return OperationServiceHelper.executeOperate(op, "cal_fallprice_setting", new DynamicObject[]{setting}, OperateOption.create());
    }

    @Test
    void mtoValidatorAsksForTheConfiguredCodeOfAConfiguredPartOnSubmitOnly() {
        Scenario.load("examples/fallprice.json");
        DynamicObject setting = Scenario.build("cal_fallprice_setting", JSON.parseArray("""
                [{"provisionway": "A", "setdimension": ",lot,configuredcode,", "entryentity": [{"material": 5001}, {"material": 5002}]}]"""))[0];
        assertOk(run("save", setting));
        assertEquals(List.of("请填写“物料”第2行：“定制编码”。"), messageList(run("submit", setting)));
        // Only row 2 gets a code, and no message is expected for row 1.
        setting.getDynamicObjectCollection("entryentity").get(1).set("configuredcode", 8001L);
        assertOk(run("submit", setting));
    }
}
