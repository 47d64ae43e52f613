/*
 * Drives cal_initbill, cal_costupdateapplybill and cal_subelementupdate operations through
 * OperationServiceHelper on data seeded by Scenario.load, then reads the saved rows back to check
 * statuses, rounded amounts and side records. Tests call each operation by key and entity name
 * through the two run overloads, and judge the outcome with OperationAsserts. The sub-element
 * update tests set and read flags in the shared "cal" app cache, so clearCache removes both flags
 * before every test; a flag left over from an earlier test would make a later update be refused.
 */
package kd.fi.cal.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.cal.opplugin.OperationAsserts.assertAmount;
import static kd.fi.cal.opplugin.OperationAsserts.assertOk;
import static kd.fi.cal.opplugin.OperationAsserts.assertRefused;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OpeningUpdateBillTest {

    private static final String INIT = "cal_initbill";
    private static final String APPLY = "cal_costupdateapplybill";
    private static final String SEU = "cal_subelementupdate";
    /**
     * App cache keys. The tests show that update sets END to "1" and that end clears both keys,
     * while a LOCK present in the cache makes update refuse.
     */
    private static final String LOCK = "lock_calelementupdate";
    private static final String END = "calelementupdate_isend";

    /**
     * Each test instance gets its own handle, but the flags live in the app cache store behind it,
     * which is why clearCache resets them.
     */
    private final IAppCache cache = AppCache.get("cal");

    @BeforeEach
    void clearCache() {
        cache.remove(LOCK);
        cache.remove(END);
    }

    /**
     * The ids become the primary key array of the operation, so one call can act on one bill or
     * several. The option carries per-call variables such as notcheckmatinvinfo.
     */
    private static OperationResult run(String op, String entity, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperate(op, entity, ids, option);
    }

    /**
     * A fresh default option on each call means no variable set for one call carries into the
     * next.
     */
    private static OperationResult run(String op, String entity, Object... ids) {
        return run(op, entity, OperateOption.create(), ids);
    }

    /**
     * Comparing only yyyy-MM-dd text lets the date assertions ignore time of day. SimpleDateFormat
     * formats in the JVM default time zone.
     */
    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Test
    void initBillSubmitRoundsAmountsAndFillsSubRows() {
        Scenario.load("examples/openingbill.json");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(4001L, INIT);
        // Plants a tiny cost difference before submit, so the test can see submit round it down to
        // 0 on the sub row.
        bill.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(0)
                .set("sub_costdiff", new BigDecimal("0.004"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertOk(run("submit", INIT, 4001L));
        bill = BusinessDataServiceHelper.loadSingle(4001L, INIT);
        assertEquals(1L, bill.getLong("lastupdateuser_id"));
        DynamicObject first = bill.getDynamicObjectCollection("entryentity").get(0);
        assertAmount("10.01", first.getBigDecimal("amount"));
        // The expected price is 10.01 divided by 3, rounded half-up at ten decimal places.
        assertAmount("3.3366666667", first.getBigDecimal("price"));
        assertEquals("2024-01-01", day(first.getDate("stockindate")));
        assertEquals("B", first.getString("entrystatus"));
        DynamicObject sub = first.getDynamicObjectCollection("subentryentity").get(0);
        // The sub row repeats the entry's amount and price after submit.
        assertAmount("10.01", sub.getBigDecimal("sub_amount"));
        assertAmount("3.3366666667", sub.getBigDecimal("sub_price"));
        assertAmount("0", sub.getBigDecimal("sub_costdiff"));
        DynamicObject second = bill.getDynamicObjectCollection("entryentity").get(1);
        assertAmount("2.5", second.getBigDecimal("price"));
        assertEquals("2023-12-20", day(second.getDate("stockindate")));
        assertEquals("B", second.getString("entrystatus"));
    }

    @Test
    void initBillSubmitRefusesMistakes() {
        Scenario.load("examples/openingbill.json");
        // Bill 4003 uses material M003, which submit refuses for lacking inventory info. Bill 4004
        // repeats one identical row of material 1001 twice, so its two rows share every accounting
        // dimension.
        Scenario.store("bd_material", "[{\"id\": 1003, \"number\": \"M003\"}]");
        String head = "\"billstatus\": \"A\", \"costaccount\": 10, \"calorg\": 100, \"localcurrency\": 1, \"bookdate\": \"2024-01-01\"";
        String row = "{\"storageorgunit\": 100, \"warehouse\": 300, \"baseqty\": 1, \"amount\": 1, \"material\": ";
        Scenario.store(INIT, "[{\"id\": 4003, " + head + ", \"entryentity\": [" + row + "1003}]},"
                + " {\"id\": 4004, " + head + ", \"entryentity\": [" + row + "1001}, " + row + "1001}]}]");
        // Bill 4002 comes from the loaded scenario and is refused because row 1 has no profit
        // center.
        assertRefused(run("submit", INIT, 4002L), "QC-0002：第1行取不到利润中心，请确认。");
        assertRefused(run("submit", INIT, 4003L), "第1行物料“M003”在库存组织下没有库存信息。");
        OperateOption option = OperateOption.create();
        // Setting notcheckmatinvinfo to "true" skips the inventory info check, so the same bill
        // 4003 that failed just above now submits.
        option.setVariableValue("notcheckmatinvinfo", "true");
        assertOk(run("submit", INIT, option, 4003L));
        assertRefused(run("submit", INIT, 4004L), "第2行与第1行的核算维度相同。");
    }

    @Test
    void applyBillAuditCreatesAdjustBillAndRestartsSync() {
        Scenario.load("examples/openingbill.json");
        // Bill 6002 carries a business date earlier than the rest of the scenario, and the audit
        // at the end of this test refuses it with the book-date-before-period-start message.
        Scenario.store(APPLY, "[{\"id\": 6002, \"billno\": \"TZSQ-0002\", \"billstatus\": \"B\","
                + " \"calorg\": 100, \"costaccount\": 10, \"currency\": 1, \"bizdate\": \"2023-12-15\", \"entryentity\": [{\"material\": 1001,"
                + " \"storageorgunit\": 100, \"warehouse\": 300, \"costdiff\": 5, \"costelement\": 1, \"costsubelement\": 2}]}]");
        assertOk(run("audit", APPLY, 6001L));
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(6001L, APPLY);
        assertEquals("C", apply.getString("billstatus"));
        // Audit stamps the book date that appears in this assertion.
        assertEquals("2024-01-15", day(apply.getDate("bookdate")));
        assertEquals(1L, apply.getLong("lastupdateuser_id"));
        // Adjust bills are found through their link back to the apply bill, by entity name and
        // bill id.
        QFilter filter = new QFilter("entryentity.invbizentityobject", "=", APPLY);
        filter.and("entryentity.invbillid", "=", 6001L);
        DynamicObjectCollection adjusts = QueryServiceHelper.query("cal_costadjustbill",
                "billno,billstatus,entryentity.adjustamt,entryentity.calrange", filter.toArray());
        assertEquals(1, adjusts.size());
        // The generated adjust bill takes its bill number from the apply bill, and it is audited
        // at the same time.
        assertEquals("TZSQ-0001", adjusts.get(0).getString("billno"));
        assertEquals("C", adjusts.get(0).getString("billstatus"));
        assertAmount("50", adjusts.get(0).getBigDecimal("entryentity.adjustamt"));
        assertEquals(400L, adjusts.get(0).getLong("entryentity.calrange"));
        // Audit leaves one stop-sync setting for org 100 and material 1001, with the stop flag
        // off.
        DynamicObjectCollection settings = QueryServiceHelper.query("cal_stopsyncsetting", "calorg,material,isstopsync", null);
        assertEquals(1, settings.size());
        assertEquals(100L, settings.get(0).getLong("calorg"));
        assertEquals(1001L, settings.get(0).getLong("material"));
        assertFalse(settings.get(0).getBoolean("isstopsync"));
        assertRefused(run("audit", APPLY, 6002L), "记账日期不能小于此成本账簿的当期期间起始日期。");
    }

    @Test
    void subElementUpdateAndEndMarkSubElementsSynchronised() {
        Scenario.load("examples/openingbill.json");
        assertOk(run("update", SEU, 1L));
        // After update the END flag reads "1", and that flag blocks a second update until end
        // runs.
        assertEquals("1", cache.get(END, String.class));
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(4101L, INIT).getDynamicObjectCollection("entryentity").get(0);
        Set<Long> subElements = new HashSet<>();
        for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
            subElements.add(sub.getLong("costsubelement_id"));
            assertEquals(1L, sub.getLong("costelement_id"));
        }
        // Update fills the sub rows of bill 4101's first entry with sub-elements 2 and 3, both
        // under element 1.
        assertEquals(Set.of(2L, 3L), subElements);
        assertRefused(run("update", SEU, 1L), "上一次更新还未结束或者余额还未重算。");

        assertOk(run("end", SEU, 1L));
        // End marks sub-element 3 as synchronised. It leaves a single stop-sync setting for the
        // org with material 0, and it removes both cache flags.
        assertTrue(QueryServiceHelper.queryOne("cad_subelement", "syncflag", new QFilter("id", "=", 3L).toArray()).getBoolean("syncflag"));
        DynamicObjectCollection settings = QueryServiceHelper.query("cal_stopsyncsetting", "calorg,material,isstopsync", null);
        assertEquals(1, settings.size());
        assertEquals(100L, settings.get(0).getLong("calorg"));
        assertEquals(0L, settings.get(0).getLong("material"));
        assertNull(cache.get(LOCK, String.class));
        assertNull(cache.get(END, String.class));
    }

    @Test
    void oldBalanceModelUpdatesAloneAndRefusesEndAndLockedUpdate() {
        Scenario.load("examples/openingbill.json");
        // With every row of t_bal_balanceinfo deleted, the operations run in the old balance mode:
        // end is refused, and update finishes alone without setting END.
        DB.execute(new DBRoute("cal"), "delete from t_bal_balanceinfo");
        assertRefused(run("end", SEU, 1L), "非新余额模式，不允许操作。");
        assertOk(run("update", SEU, 1L));
        assertTrue(QueryServiceHelper.queryOne("cad_subelement", "syncflag", new QFilter("id", "=", 3L).toArray()).getBoolean("syncflag"));
        assertNull(cache.get(LOCK, String.class));
        // A LOCK value left in the cache stands for an update still in progress. Update then
        // refuses with the shorter message, which has no balance-recompute clause.
        cache.put(LOCK, "1");
        assertRefused(run("update", SEU, 1L), "上一次更新还未结束。");
    }
}
