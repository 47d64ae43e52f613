/*
 * Runs save, submit and audit on provision bills (PROV) and reversal bills (REV), with the
 * scenario data reloaded before each test. It checks the operation result, the bills as reloaded
 * from storage, and single entry fields read by query. Operations go only through the two run
 * overloads. Passing keys makes the operation load the stored bill. Passing objects makes it use
 * their in-memory state, so unsaved edits such as a removed line or a new bill reach the
 * operation. Several tests save first because their submit or audit expectations depend on what
 * save writes.
 */
package kd.fi.cal.opplugin.fallprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.fi.cal.opplugin.OperationAsserts.assertOk;
import static kd.fi.cal.opplugin.OperationAsserts.messageList;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class FallPriceBillTest {
    private static final String PROV = "cal_price_provbill";
    private static final String REV = "cal_price_revbill";

    @BeforeEach
    void load() {
        // Reloading for every test means a write-back or deletion made by one test is not seen by
        // the next.
        Scenario.load("examples/fallprice.json");
    }

    /**
     * Keys make the operation work on each bill as it is stored, not on any copy a test holds.
     */
    private static OperationResult run(String op, String entity, Object... pks) {
        return OperationServiceHelper.executeOperate(op, entity, pks, OperateOption.create());
    }

    /**
     * Bills passed as objects are processed in their in-memory state, including lines removed or
     * added without saving.
     */
    private static OperationResult run(String op, String entity, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(op, entity, bills, OperateOption.create());
    }

    /**
     * Fetches one long entry field by entry id. The column is aliased as v so that getLong reads
     * the same name whatever field is asked for.
     */
    private static long entryValue(String entity, String field, long entryId) {
        return QueryServiceHelper.queryOne(entity, "entry." + field + " as v", new QFilter[]{new QFilter("entry.id", "=", entryId)}).getLong("v");
    }

    @Test
    void provSaveWritesItsPeriodBackToTheSourceLine() {
        assertOk(run("save", PROV, 9101L));
        assertEquals(202402L, entryValue(PROV, "preendperiod", 90011L));
        assertEquals(0L, entryValue(PROV, "preendperiod", 90012L));
    }

    @Test
    void provSubmitStampsTheUserAndGivesBackThePeriodOfADeletedLine() {
        run("save", PROV, 9101L);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(9101L, PROV);
        bill.getDynamicObjectCollection("entry").remove(0);
        assertOk(run("submit", PROV, bill));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(9101L, PROV);
        // After submit, the stored bill should carry user 1 as last updater and keep only one
        // line.
        assertEquals(1L, stored.getLong("lastupdateuser_id"));
        assertEquals(1, stored.getDynamicObjectCollection("entry").size());
        assertEquals(0L, entryValue(PROV, "preendperiod", 90011L));
    }

    @Test
    void provSubmitRefusesAnEmptyBillAndARepeatedDimension() {
        DynamicObject empty = BusinessDataServiceHelper.loadSingle(9109L, PROV);
        // Clearing every line in memory produces the bill that should trigger the
        // at-least-one-entry message.
        empty.getDynamicObjectCollection("entry").clear();
        // This new bill sets material 5001, lot L1 and age-to 30 in period 202402, a combination
        // the expected message reports as already present in the period's bills.
        DynamicObject repeat = BusinessDataServiceHelper.newDynamicObject(PROV);
        repeat.set("org", 100L);
        repeat.set("costaccount", 1001L);
        repeat.set("periodid", 202402L);
        DynamicObject line = repeat.getDynamicObjectCollection("entry").addNew();
        line.set("material", 5001L);
        line.set("invageto", 30);
        line.set("lot", "L1");
        // The two messages follow the order of the bills passed, empty bill first.
        assertEquals(List.of("单据必须至少有一条分录。", "当期的计提单和冲回单中存在相同的物料/物料分类+设置维度。"),
                messageList(run("submit", PROV, empty, repeat)));
    }

    @Test
    void provAuditFillsTheStockTypeAndRefusesABillOutsideTheCurrentPeriod() {
        // Only 9101 passes, because 9109's period is not the cost account's current period
        // 2024-02.
        OperationResult result = run("audit", PROV, 9101L, 9109L);
        assertEquals(List.of(9101L), result.getSuccessPkIds());
        assertEquals(List.of("单据期间不是成本账簿的当前期间“2024-02”。"), messageList(result));
        assertEquals(7001L, entryValue(PROV, "stocktype", 91011L));
        assertEquals(0L, entryValue(PROV, "stocktype", 91012L));
    }

    @Test
    void revSaveDropsZeroLinesAndSkipsAStoredBillWithoutLines() {
        DynamicObject allZero = BusinessDataServiceHelper.newDynamicObject(REV);
        allZero.set("org", 100L);
        allZero.set("costaccount", 1001L);
        allZero.set("periodid", 202402L);
        // A line that carries only a material has no amounts, so save should drop it and still
        // succeed.
        allZero.getDynamicObjectCollection("entry").addNew().set("material", 5003L);
        assertOk(run("save", REV, allZero));
        // a bill stored without entries does not stop the dimension check of the period
        assertOk(run("save", REV, 9201L));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(9201L, REV).getDynamicObjectCollection("entry").size());
    }

    @Test
    void revSubmitRefusesAZeroLineAndStampsTheUserOnceSaved() {
        assertEquals(List.of("第3行：本期冲回金额不能为0。"), messageList(run("submit", REV, 9201L)));
        run("save", REV, 9201L);
        assertOk(run("submit", REV, 9201L));
        assertEquals(1L, BusinessDataServiceHelper.loadSingle(9201L, REV).getLong("lastupdateuser_id"));
    }

    @Test
    void revAuditFillsTheStockTypeOfTheManualLine() {
        run("save", REV, 9201L);
        assertOk(run("audit", REV, 9201L));
        assertEquals(7001L, entryValue(REV, "stocktype", 92012L));
        assertEquals(0L, entryValue(REV, "stocktype", 92011L));
    }
}
