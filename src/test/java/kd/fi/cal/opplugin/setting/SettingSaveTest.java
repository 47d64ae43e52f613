package kd.fi.cal.opplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class SettingSaveTest {

    @BeforeEach
    void load() {
        Scenario.load("scenarios/setting/settings.json");
    }

    static OperationResult save(String entity, Object... ids) {
        return OperationServiceHelper.executeOperate("save", entity, ids, OperateOption.create());
    }

    static OperationResult save(String entity, DynamicObject object) {
        return OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{object}, OperateOption.create());
    }

    static List<String> messages(OperationResult result) {
        List<String> list = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            list.add(info.getMessage());
        }
        return list;
    }

    private static DynamicObject setting(String field, Object value) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(1L, "cal_setting");
        setting.set(field, value);
        return setting;
    }

    @Test
    void settingSaveFillsTheDefaultGroupColumns() {
        assertTrue(save("cal_setting", 1L).isSuccess());
        assertEquals(",owner,ownertype,storageorgunit,warehouse",
                BusinessDataServiceHelper.loadSingle(1L, "cal_setting").getString("calgroupcols"));
    }

    @Test
    void settingSaveRefusesMissingModelUsedStandardsAndMissingDivideBasisColumns() {
        assertEquals(List.of("集团成本核算开启后，集团成本模式不允许为空。"),
                messages(save("cal_setting", setting("groupcostenable", true))));
        assertEquals(List.of("分摊标准取消的勾选项仍在使用 ,请保留: 金额"),
                messages(save("cal_setting", setting("esstandards", "qty"))));
        assertEquals(List.of("核算维度必须包含已启用成本账簿划分依据的字段：storageorgunit,warehouse。"),
                messages(save("cal_setting", setting("calgroupcols", ",owner,ownertype"))));
    }

    @Test
    void schemeSaveTrimsPricesAndFillsTheirNames() {
        assertTrue(save("cal_costpricescheme", 50L).isSuccess());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(50L, "cal_costpricescheme").getDynamicObjectCollection("entry").get(0);
        assertEquals("P1", row.getString("srcprice"));
        assertEquals("Purchase price", row.getString("srcdisplay"));
        assertEquals("Order price", row.getString("destdisplay"));
        assertEquals("Actual cost", row.getString("pricedisplay"));
    }

    @Test
    void schemeSaveRefusesBadRowsRangesAndMissingParts() {
        assertEquals(List.of("取价对象是组织间交易/外部单据取成本价时，分录第1行所选择单价类别只能单选。"),
                messages(save("cal_costpricescheme", 51L)));
        assertEquals(List.of("请录入适用组织。"), messages(save("cal_costpricescheme", 52L)));
        assertEquals(List.of("请录入适用对象。", "请录入取价分录。"), messages(save("cal_costpricescheme", 53L)));
    }

    private static DynamicObject rule(String json) {
        return Scenario.build("cal_retroactive_adju_rule", JSON.parseArray("[" + json + "]"))[0];
    }

    @Test
    void retroactiveRuleSaveRefusesRepeatedCombinationsAndUnknownKeys() {
        assertTrue(save("cal_retroactive_adju_rule", 300L).isSuccess());
        assertTrue(save("cal_retroactive_adju_rule", 301L).isSuccess());
        assertEquals(List.of("“Org A”组织“Main”账簿类别已经存在。"),
                messages(save("cal_retroactive_adju_rule", rule("{\"mulcalorg\": [100, 101], \"mulbooktype\": [200]}"))));
        assertEquals(List.of("“入库调整单汇总依据”选中值的标识为：project 在核算余额表中不存在，请重新选择。"),
                messages(save("cal_retroactive_adju_rule", rule("{\"muladjustsumkey\": \"material,project\"}"))));
        assertEquals(List.of("“出库单汇总依据”选中值的标识为：nosuchfield 在核算成本记录中不存在，请重新选择。"),
                messages(save("cal_retroactive_adju_rule", rule("{\"muloutsumkey\": \"billnumber,nosuchfield\"}"))));
        assertEquals(List.of("选择的 bookdate 不是文本或者基础资料类型，保存失败。"),
                messages(save("cal_retroactive_adju_rule", rule("{\"muloutsumkey\": \"bookdate\"}"))));
    }
}
