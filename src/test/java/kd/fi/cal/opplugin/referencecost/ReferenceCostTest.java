/*
 * Runs save, submit and enable on reference cost bills reloaded from a scenario before each test.
 * Each operation gets one primary key through run. The bill helper reloads from storage, so
 * assertions see what the operation persisted rather than any in-memory state. Some tests depend
 * on order: one bill is submitted before another so that the second meets it.
 */
package kd.fi.cal.opplugin.referencecost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.cal.opplugin.OperationAsserts.messageList;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ReferenceCostTest {

    @BeforeEach
    void load() {
        Scenario.load("scenarios/referencecost/bills.json");
    }

    private static OperationResult run(String op, long id) {
        return OperationServiceHelper.executeOperate(op, "cal_referencecost", new Object[]{id}, OperateOption.create());
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cal_referencecost");
    }

    @Test
    void saveCutsEffectDatesToTheStartOfTheDay() {
        assertTrue(run("save", 10).isSuccess());
        // The pattern includes hours and minutes so the assertions can show that the time part was
        // cut to midnight.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Both lines are expected to end up at 2024-01-06 00:00, whatever time they held before
        // save.
        assertEquals("2024-01-06 00:00", f.format(bill(10).getDynamicObjectCollection("entryentity").get(0).getDate("effectdate")));
        assertEquals("2024-01-06 00:00", f.format(bill(10).getDynamicObjectCollection("entryentity").get(1).getDate("effectdate")));
    }

    @Test
    void submitRefusesTheSameMaterialOnTheSameDayInAnotherBill() {
        // Bill 10 is submitted first, so bill 11, which has the same material on the same day,
        // finds an existing reference cost and is refused.
        assertTrue(run("submit", 10).isSuccess());
        OperationResult second = run("submit", 11);
        assertFalse(second.isSuccess());
        assertEquals(List.of("Steel物料在RC001编码已存在审核状态的参考成本。"), messageList(second));
        // The error is tied to bill 11's key, not to bill 10 which it clashes with.
        assertEquals(11L, second.getAllErrorOrValidateInfo().get(0).getPkValue());
    }

    @Test
    void enableRunsTheFullChecksAndSetsTheFlag() {
        OperationResult refused = run("enable", 12);
        // Enable reports both faults of bill 12 together, a non-positive price on row 1 and a
        // repeated material on row 2, and leaves its enable flag false.
        assertEquals(List.of("分录第1行单价必须大于0。", "第2行分录，有重复的物料编码。"), messageList(refused));
        assertFalse(bill(12).getBoolean("enable"));
        assertTrue(run("enable", 11).isSuccess());
        assertTrue(bill(11).getBoolean("enable"));
    }

    @Test
    void billsWithoutRowsOrWithBadSubElementsAreRefused() {
        // Bill 14 has no rows. Bill 13 breaks three sub-element checks on row 1, reported in the
        // order shown.
        assertEquals(List.of("请录入明细数据。"), messageList(run("save", 14)));
        assertEquals(List.of("分录第1行存在重复的成本子要素：SE01。", "分录第1行第3行子要素不能为空。", "分录第1行的SE01子要素明细单价必须大于0。"),
                messageList(run("submit", 13)));
    }
}
