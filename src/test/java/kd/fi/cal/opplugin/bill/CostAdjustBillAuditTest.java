/*
 * Tests auditing and unauditing cost adjustment bills and checks their effect on entry fields,
 * detail rows, moving average cost and balances. Balances are written either to the old
 * cal_balance table, to the newer cal_bal table with cal_bal_sp posting rows, or, with in-time
 * split on, left pending in a buffer pool. Balance rows are found by a pipe-joined key; in
 * "10|400|1001|100|300||||" the fields are cost account 10, range 400, material 1001, storage org
 * 100 and warehouse 300. Each test reloads the example and may switch parameters or delete tracker
 * rows first.
 */
package kd.fi.cal.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.cal.opplugin.OperationAsserts.assertAmount;
import static kd.fi.cal.opplugin.OperationAsserts.assertOk;
import static kd.fi.cal.opplugin.OperationAsserts.assertRefused;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

class CostAdjustBillAuditTest {

    private static final String BILL = "cal_costadjustbill";

    @BeforeEach
    void load() {
        Scenario.load("examples/cost-adjust-audit.json");
    }

    /**
     * Runs an operation on the given bill ids together in one call.
     */
    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, BILL, ids, OperateOption.create());
    }

    /**
     * First entry row of a freshly loaded bill, so the assertions see what audit or unaudit
     * stored.
     */
    private static DynamicObject entry(long billId) {
        return BusinessDataServiceHelper.loadSingle(billId, BILL).getDynamicObjectCollection("entryentity").get(0);
    }

    /**
     * Returns null when no row has the key, so a missing balance row is told apart from a zero
     * amount.
     */
    private static BigDecimal cost(String entity, String keyCol) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "actualcost", new QFilter[] {new QFilter("keycol", "=", keyCol)});
        return row == null ? null : row.getBigDecimal("actualcost");
    }

    @Test
    void auditAppliesAdjustmentsAndUnauditReversesThem() {
        // Both bills are audited in one call. The first bill's entry gets its status, account
        // type, queue type and inventory dates from the bill's book date and audit date.
        assertOk(run("audit", 5101L, 5102L));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5101L, BILL);
        assertEquals("A", bill.getString("calstatus"));
        DynamicObject first = entry(5101L);
        assertEquals("C", first.getString("entrystatus"));
        assertEquals("A", first.getString("accounttype"));
        assertEquals("0", first.getString("queuetype"));
        assertEquals(bill.getDate("bookdate"), first.getDate("invbizdate"));
        assertEquals(bill.getDate("auditdate"), first.getDate("invauditdate"));
        assertAmount("100", first.getBigDecimal("adjustamt"));
        assertAmount("100", first.getDynamicObjectCollection("subentryentity").get(0).getBigDecimal("sub_adjustamt"));
        // the detail row of the bill without one is inserted and carries the amount
        DynamicObject second = entry(5102L);
        DynamicObjectCollection details = second.getDynamicObjectCollection("subentryentity");
        assertEquals(1, details.size());
        assertEquals(1L, details.get(0).getLong("costelement_id"));
        assertEquals(2L, details.get(0).getLong("costsubelement_id"));
        assertAmount("50", details.get(0).getBigDecimal("sub_adjustamt"));
        assertAmount("50", second.getBigDecimal("bizadjustamt"));
        // moving average and old balance
        DynamicObject avg = BusinessDataServiceHelper.loadSingle(601L, "cal_movingavgcost");
        assertAmount("1100", avg.getBigDecimal("actualcost"));
        assertAmount("110", avg.getBigDecimal("unitcost"));
        // Material 1002's moving average stands at 300 after bill 5102 adds 50, and its balance
        // starts at 50.
        assertAmount("300", cost("cal_movingavgcost", "10|400|1002|100|300||||"));
        assertAmount("1100", cost("cal_balance", "10|400|1001|100|300||||"));
        assertAmount("50", cost("cal_balance", "10|400|1002|100|300||||"));

        // Unauditing only 5102 reverses just its 50: the moving average goes from 300 to 250 and
        // the balance to 0, while 5101's balance stays at 1100.
        assertOk(run("unaudit", 5102L));
        assertEquals("A", entry(5102L).getString("entrystatus"));
        assertAmount("250", cost("cal_movingavgcost", "10|400|1002|100|300||||"));
        assertAmount("0", cost("cal_balance", "10|400|1002|100|300||||"));
        assertAmount("1100", cost("cal_balance", "10|400|1001|100|300||||"));
    }

    @Test
    void newBalanceModelPostsAndReversesByBill() {
        // A balance info row naming t_cal_bal is saved first. With it, the audit posts to cal_bal
        // (1000 to 1100) and leaves cal_balance at 1000.
        DynamicObject balanceInfo = BusinessDataServiceHelper.newDynamicObject("bal_balanceinfo");
        balanceInfo.set("tablename", "t_cal_bal");
        SaveServiceHelper.save(new DynamicObject[]{balanceInfo});
        Scenario.store("cal_bal", "[{\"keycol\": \"10|400|1001|100|300||||\", \"period\": 202401,"
                + " \"costaccount\": 10, \"calrange\": 400, \"material\": 1001, \"storageorgunit\": 100, \"warehouse\": 300, \"actualcost\": 1000}]");
        // TZ-0101 without the voucher the example gives it
        DB.execute(new DBRoute("ai"), "delete from t_ai_daptracker");
        assertOk(run("audit", 5101L));
        assertAmount("1100", cost("cal_bal", "10|400|1001|100|300||||"));
        assertAmount("1000", cost("cal_balance", "10|400|1001|100|300||||"));
        // Exactly one posting row is written, keyed by the id of the detail row, not of the entry.
        DynamicObjectCollection postings = QueryServiceHelper.query("cal_bal_sp", "billid,entryid,actualcost", null);
        assertEquals(1, postings.size());
        assertEquals(entry(5101L).getDynamicObjectCollection("subentryentity").get(0).getLong("id"), postings.get(0).getLong("entryid"));

        // Unaudit restores the balance to 1000 and removes every posting row.
        assertOk(run("unaudit", 5101L));
        assertAmount("1000", cost("cal_bal", "10|400|1001|100|300||||"));
        assertTrue(QueryServiceHelper.query("cal_bal_sp", "id", null).isEmpty());
    }

    @Test
    void entrySplitIntimeCalLeavesEntriesToThePool() {
        // With entry_split_intime_cal on, the audit leaves one row in the buffer pool and changes
        // neither the balance nor the moving average.
        CalDbParamServiceHelper.updateParam("entry_split_intime_cal", "true", null);
        // TZ-0101 without the voucher the example gives it
        DB.execute(new DBRoute("ai"), "delete from t_ai_daptracker");
        assertOk(run("audit", 5101L));
        assertEquals(1, QueryServiceHelper.query("cal_intimebufferpool", "id", null).size());
        assertAmount("1000", cost("cal_balance", "10|400|1001|100|300||||"));
        assertAmount("1000", cost("cal_movingavgcost", "10|400|1001|100|300||||"));
        // the pending audit row is taken back by the unaudit
        assertOk(run("unaudit", 5101L));
        assertTrue(QueryServiceHelper.query("cal_intimebufferpool", "id", null).isEmpty());
    }

    @Test
    void auditRefusesMistakes() {
        // 5104 has no matching range and 5105 belongs to a cost account whose initialization has
        // not finished, so each is refused before any change.
        assertRefused(run("audit", 5104L), "单据“TZ-0104”第1行分录未找到核算范围。");
        assertRefused(run("audit", 5105L), "成本账簿未结束初始化。");
        // the same bill in a warehouse of a standard-cost range
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5104L, BILL);
        // The warehouse is changed with a plain save that runs no operation checks, so the next
        // audit meets a standard-cost range.
        bill.getDynamicObjectCollection("entryentity").get(0).set("warehouse", 301L);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        assertRefused(run("audit", 5104L), "存在计价方法是标准成本法的物料“Material 1”，不允许生成调整实际成本的成本调整单。");
        // The refused audit leaves the entry status at B.
        assertEquals("B", entry(5104L).getString("entrystatus"));
    }

    @Test
    void dataCompressionInsertsDetailRowsFromParams() {
        // With data compression on, the inserted detail row also carries the entry's material id
        // 1002.
        CalDbParamServiceHelper.updateParam("cal_bal_data_compression", "true", null);
        assertOk(run("audit", 5102L));
        DynamicObjectCollection details = entry(5102L).getDynamicObjectCollection("subentryentity");
        assertEquals(1, details.size());
        assertEquals(1002L, details.get(0).getLong("sub_material_id"));
        assertAmount("50", details.get(0).getBigDecimal("sub_adjustamt"));
    }

    @Test
    void unauditRefusesMistakes() {
        // Here the tracker rows are kept, so the audited 5101 has a voucher and its unaudit is
        // refused.
        assertOk(run("audit", 5101L));
        assertRefused(run("unaudit", 5101L), "成本调整单已生成凭证，不允许反审核，请先删除成本调整单的凭证。");
        assertRefused(run("unaudit", 5105L), "成本账簿“CA2”未结束初始化，不允许反审核。");
    }
}
