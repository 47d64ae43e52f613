/*
 * Runs save on the cost setting, cost price scheme and retroactive adjustment rule entities. It
 * checks the fields that save fills and the messages it returns when it refuses. The three save
 * overloads take stored keys, one in-memory object, or a JSON record that Scenario.build turns
 * into a new unsaved object. The JSON form lets a test pose bills with fields missing. The setting
 * helper changes one field of stored setting 1 in memory only, so each refusal test varies a
 * single input.
 */
package kd.fi.cal.opplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.cal.opplugin.OperationAsserts.messageList;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class SettingSaveTest {

    @BeforeEach
    void load() {
        Scenario.load("examples/settings-reexecute.json");
    }

    static OperationResult save(String entity, Object... ids) {
        return OperationServiceHelper.executeOperate("save", entity, ids, OperateOption.create());
    }

    static OperationResult save(String entity, DynamicObject object) {
        return OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{object}, OperateOption.create());
    }

    /** Saves a new object built from a scenario record. */
    static OperationResult save(String entity, String json) {
        // Scenario.build takes a JSON array and returns one object per element. The record is
        // therefore wrapped in brackets, and element 0 is the only object built.
        return save(entity, Scenario.build(entity, JSON.parseArray("[" + json + "]"))[0]);
    }

    /**
     * The change stays in memory. Save receives this object, and stored setting 1 is not altered
     * by the helper itself.
     */
    private static DynamicObject setting(String field, Object value) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(1L, "cal_setting");
        setting.set(field, value);
        return setting;
    }

    @Test
    void settingSaveFillsTheDefaultGroupColumns() {
        assertTrue(save("cal_setting", 1L).isSuccess());
        // The filled value starts with a comma and lists owner, ownertype, storageorgunit and
        // warehouse.
        assertEquals(",owner,ownertype,storageorgunit,warehouse",
                BusinessDataServiceHelper.loadSingle(1L, "cal_setting").getString("calgroupcols"));
    }

    @Test
    void settingSaveRefusesMissingModelUsedStandardsAndMissingDivideBasisColumns() {
        assertEquals(List.of("集团成本核算开启后，集团成本模式不允许为空。"),
                messageList(save("cal_setting", setting("groupcostenable", true))));
        // Reducing esstandards to qty alone drops the amount standard, which stored data still
        // uses, so save refuses and names amount.
        assertEquals(List.of("分摊标准取消的勾选项仍在使用 ,请保留: 金额"),
                messageList(save("cal_setting", setting("esstandards", "qty"))));
        // Leaving storageorgunit and warehouse out of calgroupcols is refused because enabled cost
        // accounts divide by those fields.
        assertEquals(List.of("核算维度必须包含已启用成本账簿划分依据的字段：storageorgunit,warehouse。"),
                messageList(save("cal_setting", setting("calgroupcols", ",owner,ownertype"))));
    }

    @Test
    void schemeSaveTrimsPricesAndFillsTheirNames() {
        assertTrue(save("cal_costpricescheme", 50L).isSuccess());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(50L, "cal_costpricescheme").getDynamicObjectCollection("entry").get(0);
        // After save, srcprice reads P1 and the three display fields are filled with the names of
        // their prices.
        assertEquals("P1", row.getString("srcprice"));
        assertEquals("Purchase price", row.getString("srcdisplay"));
        assertEquals("Order price", row.getString("destdisplay"));
        assertEquals("Actual cost", row.getString("pricedisplay"));
    }

    @Test
    void schemeSaveRefusesBadRowsRangesAndMissingParts() {
        // With priceobject G, the two prices P1 and P2 in srcprice break the single-choice rule
        // for row 1.
        assertEquals(List.of("取价对象是组织间交易/外部单据取成本价时，分录第1行所选择单价类别只能单选。"),
                messageList(save("cal_costpricescheme", "{\"priceobject\": \"G\", \"entityobject\": 900, \"rangetype\": \"2\","
                        + " \"accountcosttype\": \"A\", \"entry\": [{\"srcprice\": \"P1,P2\", \"costprice\": \"C1\"}]}")));
        // Rangetype 3 without any org rows leads to a request for the applicable orgs.
        assertEquals(List.of("请录入适用组织。"), messageList(save("cal_costpricescheme",
                "{\"priceobject\": \"A\", \"entityobject\": 900, \"rangetype\": \"3\", \"entry\": [{\"srcprice\": \"P1\", \"costprice\": \"C1\"}]}")));
        // With no entityobject and no entry rows, both messages come back, in this order.
        assertEquals(List.of("请录入适用对象。", "请录入取价分录。"),
                messageList(save("cal_costpricescheme", "{\"priceobject\": \"A\", \"rangetype\": \"2\", \"accountcosttype\": \"A\"}")));
    }

    @Test
    void retroactiveRuleSaveRefusesRepeatedCombinationsAndUnknownKeys() {
        assertTrue(save("cal_retroactive_adju_rule", 300L).isSuccess());
        assertTrue(save("cal_retroactive_adju_rule", 301L).isSuccess());
        // Rules 300 and 301 both save. A new rule covering orgs 100 and 101 with book type 200
        // then clashes, and the message names Org A with book type Main.
        assertEquals(List.of("“Org A”组织“Main”账簿类别已经存在。"),
                messageList(save("cal_retroactive_adju_rule", "{\"mulcalorg\": [100, 101], \"mulbooktype\": [200]}")));
        // muladjustsumkey keys are checked against the fields of the balance table, and
        // muloutsumkey keys against the fields of the cost record.
        assertEquals(List.of("“入库调整单汇总依据”选中值的标识为：project 在核算余额表中不存在，请重新选择。"),
                messageList(save("cal_retroactive_adju_rule", "{\"muladjustsumkey\": \"material,project\"}")));
        assertEquals(List.of("“出库单汇总依据”选中值的标识为：nosuchfield 在核算成本记录中不存在，请重新选择。"),
                messageList(save("cal_retroactive_adju_rule", "{\"muloutsumkey\": \"billnumber,nosuchfield\"}")));
        // bookdate exists on the cost record but is neither text nor base data, so it gets the
        // type message instead.
        assertEquals(List.of("选择的 bookdate 不是文本或者基础资料类型，保存失败。"),
                messageList(save("cal_retroactive_adju_rule", "{\"muloutsumkey\": \"bookdate\"}")));
    }

    @Test
    void settingSaveSkipsExpenseRowsWithoutStandard() {
        // This estimate bill has one expense row with no standard. The result is the same single
        // message as in the earlier test, so that row adds nothing.
        Scenario.store("cal_costestimatebill", "[{\"id\": 41, \"billno\": \"CE2\", \"expenseentity\": [{}]}]");
        assertEquals(List.of("分摊标准取消的勾选项仍在使用 ,请保留: 金额"),
                messageList(save("cal_setting", setting("esstandards", "qty"))));
    }

    @Test
    void schemeSaveRefusesAnOrgRangeRowWithoutOrg() {
        // An org row that has no org set is treated like no org row at all.
        assertEquals(List.of("请录入适用组织。"), messageList(save("cal_costpricescheme", "{\"priceobject\": \"A\", \"entityobject\": 900,"
                + " \"rangetype\": \"3\", \"entryentity\": [{}], \"entry\": [{\"srcprice\": \"P1\", \"costprice\": \"C1\"}]}")));
    }

    @Test
    void retroactiveRuleSaveRefusesASecondRuleWithoutOrgsAndBookTypes() {
        // A first rule with neither orgs nor book types saves, and a second such rule is refused
        // as a duplicate of that empty combination.
        assertTrue(save("cal_retroactive_adju_rule", "{\"number\": \"R4\"}").isSuccess());
        assertEquals(List.of("组织为空账簿类别为空已经存在。"), messageList(save("cal_retroactive_adju_rule", "{\"number\": \"R5\"}")));
    }
}
