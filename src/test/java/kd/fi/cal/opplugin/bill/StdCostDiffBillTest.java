/*
 * Tests the cal_stdcostdiffbill operations submit, audit, unaudit, import and save. Each test
 * starts from the std-cost-diff scenario, which load seeds before every test. addBill and the
 * format strings in the tests add further bills as JSON. Other helpers run operations on the bill
 * entity and read back the first entry, the summed balance per material and group difference bills
 * by number. Audit is expected to write balances and a group bill, and unaudit reverses both. A
 * voucher tracker on the group bill, or the bill's isvoucher flag, blocks unaudit.
 */
package kd.fi.cal.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.fi.cal.opplugin.OperationAsserts.assertAmount;
import static kd.fi.cal.opplugin.OperationAsserts.assertOk;
import static kd.fi.cal.opplugin.OperationAsserts.assertRefused;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class StdCostDiffBillTest {

    private static final String BILL = "cal_stdcostdiffbill";

    @BeforeEach
    void load() {
        Scenario.load("examples/std-cost-diff.json");
    }

    /**
     * Stores a draft bill with one entry and one detail row. The id fills both the id and the BZCY
     * number. The detail text is spliced in right after costsubelement, so an empty string gives a
     * detail with no difference amount, and ", \"ddiff_g\": 1" adds one.
     */
    private static void addBill(long id, long warehouse, String detail) {
        Scenario.store(BILL, String.format("[{\"id\": %d, \"billno\": \"BZCY-%d\", \"billstatus\": \"A\", \"costaccount\": 10, \"calorg\": 100,"
                + " \"currency\": 1, \"createtype\": \"A\", \"isupdatecost\": true, \"bizdate\": \"2024-01-15\", \"bookdate\": \"2024-01-15\","
                + " \"entryentity\": [{\"material\": 1001, \"storageorgunit\": 100, \"warehouse\": %d,"
                + " \"subentryentity\": [{\"costelement\": 1, \"costsubelement\": 2%s}]}]}]", id, id, warehouse, detail));
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, BILL, ids, OperateOption.create());
    }

    /**
     * Only the first entry is read; every bill built in these tests has a single entry.
     */
    private static DynamicObject entry(long billId) {
        return BusinessDataServiceHelper.loadSingle(billId, BILL).getDynamicObjectCollection("entryentity").get(0);
    }

    /**
     * Sums actualcost over every cal_bal row of the material, starting from zero, so a material
     * with no rows or with rows that cancel out reads as 0.
     */
    private static BigDecimal balance(long materialId) {
        return QueryServiceHelper.query("cal_bal", "actualcost", new QFilter("material", "=", materialId).toArray()).stream()
                .map(row -> row.getBigDecimal("actualcost")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * A missing group bill gives null, and the unaudit test relies on that.
     */
    private static DynamicObject groupBill(String billno) {
        return QueryServiceHelper.queryOne("cal_groupdiffbill", "id", new QFilter("billno", "=", billno).toArray());
    }

    /**
     * A tracker whose sourcebillid names a group bill marks that group as having a voucher, which
     * the unaudit check refuses.
     */
    private static void addTracker(long sourceBillId) {
        DynamicObject tracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
        tracker.set("sourcebillid", sourceBillId);
        SaveServiceHelper.save(new DynamicObject[] {tracker});
    }

    @Test
    void submitRoundsDifferencesAndSumsThemUp() {
        DynamicObject invInfo = BusinessDataServiceHelper.loadSingle(7001L, "bd_materialinventoryinfo");
        // The noupdatecalfields value set here on inventory info 7001 is expected to be copied
        // onto the submitted entry.
        invInfo.set("noupdatecalfields", "warehouse,configuredcode");
        SaveServiceHelper.save(new DynamicObject[] {invInfo});
        assertOk(run("submit", 3001L));
        DynamicObject entry = entry(3001L);
        DynamicObject detail = entry.getDynamicObjectCollection("subentryentity").get(0);
        // With one detail row, the rounded difference of 30.00 becomes the detail adjust amount
        // and is summed unchanged into the entry's diff_g and adjustamt.
        assertAmount("30.00", detail.getBigDecimal("ddiff_g"));
        assertAmount("30.00", detail.getBigDecimal("sub_adjustamt"));
        assertAmount("30.00", entry.getBigDecimal("diff_g"));
        assertAmount("30.00", entry.getBigDecimal("adjustamt"));
        assertEquals("B", entry.getString("entrystatus"));
        assertEquals(401L, entry.getLong("calrange_id"));
        assertEquals("warehouse,configuredcode", entry.getString("noupdatecalfields"));
    }

    @Test
    void submitRefusesMistakes() {
        // Bill 3004 has no difference amounts and is refused for that. Bill 3003 from the scenario
        // is refused for its book date.
        addBill(3004L, 301L, "");
        assertRefused(run("submit", 3003L), "标准成本差异单单据记账日期不能小于此成本账簿的当期期间起始日期。");
        assertRefused(run("submit", 3004L), "单据的全部成本结转明细的金额不能同时为空或者0。");
    }

    @Test
    void auditWritesDetailRowsQueueTypesBalancesAndGroupBills() {
        assertOk(run("submit", 3001L, 3002L));
        assertOk(run("audit", 3001L, 3002L));
        DynamicObject entry = entry(3002L);
        assertEquals("C", entry.getString("entrystatus"));
        assertEquals("C", entry.getString("accounttype"));
        assertEquals("2", entry.getString("queuetype"));
        DynamicObject detail = entry.getDynamicObjectCollection("subentryentity").get(0);
        assertAmount("5.56", detail.getBigDecimal("ddiff_h"));
        // sub_adjustamt is the detail's total, so it is larger than ddiff_h alone.
        assertAmount("15.56", detail.getBigDecimal("sub_adjustamt"));
        // Audit copies the entry's material, 1002, onto the detail row.
        assertEquals(1002L, detail.getLong("sub_material_id"));
        // Each material's balance equals the adjust amount that was audited for it.
        assertAmount("15.56", balance(1002L));
        assertAmount("30.00", balance(1001L));
        assertEquals(groupBill("G-BZCY-0002").getLong("id"), entry.getLong("groupdiffbillid"));
    }

    @Test
    void auditRefusesMistakes() {
        // Bill 3005 uses warehouse 300, where the material is refused as not valued by standard
        // cost.
        addBill(3005L, 300L, ", \"ddiff_g\": 1");
        assertRefused(run("audit", 3003L), "标准成本差异单单据记账日期不能小于此成本账簿的当期期间起始日期。");
        assertRefused(run("audit", 3005L), "存在计价方法是非标准成本法的物料“Material 1”");
    }

    @Test
    void unauditReversesBalanceAndDeletesGroupBill() {
        assertOk(run("submit", 3001L, 3002L));
        assertOk(run("audit", 3001L, 3002L));
        assertAmount("30.00", balance(1001L));
        // Unaudit of 3001 alone returns its entry to status A, takes material 1001's balance back
        // to 0 and deletes its group bill, setting the link to 0. Bill 3002's balance and group
        // bill are left untouched.
        assertOk(run("unaudit", 3001L));
        assertEquals("A", entry(3001L).getString("entrystatus"));
        assertAmount("0", balance(1001L));
        assertAmount("15.56", balance(1002L));
        assertNull(groupBill("G-BZCY-0001"));
        assertEquals(0L, entry(3001L).getLong("groupdiffbillid"));
        assertEquals(groupBill("G-BZCY-0002").getLong("id"), entry(3002L).getLong("groupdiffbillid"));
    }

    @Test
    void unauditRefusesBillsWithVouchers() {
        // These bills are audited without a prior submit.
        assertOk(run("audit", 3001L, 3002L));
        // The tracker blocks 3001 through its group bill, while 3002 is blocked by its own
        // isvoucher flag; each gets its own message.
        addTracker(groupBill("G-BZCY-0001").getLong("id"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(3002L, BILL);
        bill.set("isvoucher", true);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        assertRefused(run("unaudit", 3001L), "差异单所属的差异单分组已生成凭证，不允许反审核，请先删除差异单分组的凭证。");
        assertRefused(run("unaudit", 3002L), "差异单已生成凭证，不允许反审核，请先删除凭证。");
    }

    @Test
    void importChecksImportedBillsOnlyAndRefusesRepeatsAndRowsWithoutStrategy() {
        // Bill template with createtype "O" and no billstatus. The placeholders are the id, the
        // number suffix and the material.
        String bill = "[{\"id\": %d, \"billno\": \"BZCY-I%d\", \"biztype\": \"A\", \"billtype\": 91, \"costaccount\": 10, \"calorg\": 100,"
                + " \"currency\": 1, \"createtype\": \"O\", \"isupdatecost\": true, \"bizdate\": \"2024-01-22\", \"bookdate\": \"2024-01-22\","
                + " \"entryentity\": [{\"material\": %d, \"storageorgunit\": 100, \"warehouse\": 301, \"invtype\": 8001, \"baseunit\": 9001,"
                + " \"subentryentity\": [{\"costelement\": 1, \"costsubelement\": 2, \"ddiff_g\": 8}]}]}]";
        // Import leaves the bill at status A. A later plain save of the same bill passes, while a
        // second import with the same bill number is refused. Material 1003 is refused for having
        // no inventory strategy.
        assertOk(save("import", String.format(bill, 3101, 1, 1002)));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(3101L, BILL).getString("billstatus"));
        assertOk(save("save", String.format(bill, 3101, 1, 1002)));
        assertRefused(save("import", String.format(bill, 3101, 1, 1002)), "单据编号已存在。");
        assertRefused(save("import", String.format(bill, 3102, 2, 1003)), "物料“Material 3”未设置物料库存策略，或者已设置但未启用或未审核。");
    }

    private static OperationResult save(String op, String bills) {
        // Scenario.build turns the JSON array into bill objects, and the operation receives those
        // objects instead of ids.
        return OperationServiceHelper.executeOperate(op, BILL, Scenario.build(BILL, JSON.parseArray(bills)), OperateOption.create());
    }

    @Test
    void auditTakesCostRecordFieldsForBeforePeriodBillInMixedBatch() {
        // Cost record 5001 has two entries, and its biztype, transtype and invscheme are 11, 12
        // and 13.
        Scenario.store("cal_costrecord_subentity", "[{\"id\": 5001, \"billno\": \"CR-1\", \"biztype\": 11, \"transtype\": 12, \"invscheme\": 13,"
                + " \"entry\": [{\"id\": 5011, \"material\": 1001}, {\"id\": 5012, \"material\": 1001}]}]");
        String bill = "[{\"id\": %d, \"billno\": \"BZCY-%d\", \"billstatus\": \"A\", \"costaccount\": 10, \"calorg\": 100, \"currency\": 1,"
                + " \"createtype\": \"%s\", \"isupdatecost\": true, \"bizdate\": \"2024-01-15\", \"bookdate\": \"2024-01-15\", \"entryentity\": [{\"material\": 1001,"
                + " \"storageorgunit\": 100, \"warehouse\": 301, \"invbizentityobject\": \"cal_costrecord_subentity\", \"invbillid\": 5001, \"invbillentryid\": %d,"
                + " \"invbiztype\": 11, \"transtype\": 12, \"invscheme\": 13, \"subentryentity\": [{\"costelement\": 1, \"costsubelement\": 2, \"ddiff_g\": 1}]}]}]";
        // The two bills differ only in id, create type and linked cost record entry, so one audit
        // call handles both kinds in a single batch.
        Scenario.store(BILL, String.format(bill, 3006, 3006, "D", 5011));
        Scenario.store(BILL, String.format(bill, 3007, 3007, "A", 5012));
        assertOk(run("audit", 3006L, 3007L));
        DynamicObject entry = entry(3006L);
        // Bill 3006's entry ends up holding the cost record's three values.
        assertEquals(11L, entry.getLong("invbiztype"));
        assertEquals(12L, entry.getLong("transtype"));
        assertEquals(13L, entry.getLong("invscheme"));
    }

    @Test
    void submitChecksLaterBillsAfterRowWithoutMaterialOrBillWithoutAccount() {
        // Bill 3008 has an entry without a material, and bill 3009 has no cost account.
        Scenario.store(BILL, "[{\"id\": 3008, \"billno\": \"BZCY-3008\", \"billstatus\": \"A\", \"costaccount\": 10, \"calorg\": 100, \"currency\": 1,"
                + " \"bookdate\": \"2024-01-15\", \"entryentity\": [{\"storageorgunit\": 100}]}, {\"id\": 3009, \"billno\": \"BZCY-3009\","
                + " \"billstatus\": \"A\", \"calorg\": 100, \"currency\": 1, \"bookdate\": \"2024-01-15\"}]");
        addBill(3004L, 301L, "");
        // Each odd bill goes first in its batch. The bill after it still gets its own refusal,
        // which shows checking continues past the odd bill.
        assertRefused(run("submit", 3008L, 3004L), "单据的全部成本结转明细的金额不能同时为空或者0。");
        assertRefused(run("submit", 3009L, 3003L), "标准成本差异单单据记账日期不能小于此成本账簿的当期期间起始日期。");
    }
}
