/*
 * Tests the save, import save, submit and unsubmit operations of cost adjustment bills, checking
 * both the fields the operations fill in and the messages of refused bills. Bills come from the
 * example data or from billJson, which renders a one-entry bill whose entry and detail amounts
 * both equal 10. Some tests send an unsaved draft ahead of a stored bill to show that a problem in
 * one bill does not stop the checks on the next.
 */
package kd.fi.cal.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.fi.cal.opplugin.OperationAsserts.assertOk;
import static kd.fi.cal.opplugin.OperationAsserts.assertRefused;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class CostAdjustBillTest {

    private static final String BILL = "cal_costadjustbill";

    @BeforeEach
    void load() {
        Scenario.load("examples/cost-adjust.json");
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, BILL, ids, OperateOption.create());
    }

    /**
     * Builds the bill number from the id minus 5000, padded to four digits. For example, 5008
     * becomes "TZ-0008", which is the number that appears in the refusal for that bill.
     */
    private static String billJson(long id, long warehouse) {
        return String.format("{\"id\": %d, \"billno\": \"TZ-%04d\", \"billstatus\": \"A\", \"costaccount\": 10, \"calorg\": 100, \"currency\": 1,"
                + " \"createtype\": \"A\", \"bizdate\": \"2024-01-15\", \"bookdate\": \"2024-01-15\", \"isupdatecost\": true, \"entryentity\": [{\"material\": 1001,"
                + " \"storageorgunit\": 100, \"warehouse\": %d, \"adjustamt\": 10, \"subentryentity\": [{\"costsubelement\": 2, \"sub_adjustamt\": 10}]}]}",
                id, id - 5000, warehouse);
    }

    /**
     * Runs the operation through the cal_costadjust_subentity entity instead of the bill entity;
     * the test that uses it covers the import save.
     */
    private static OperationResult runSub(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "cal_costadjust_subentity", ids, OperateOption.create());
    }

    /**
     * An unsaved bill with id 5010 in warehouse 300, built fresh on each call so tests can change
     * it freely.
     */
    private static DynamicObject draft() {
        return Scenario.build(BILL, JSON.parseArray("[" + billJson(5010L, 300L) + "]"))[0];
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, BILL);
    }

    @Test
    void saveFillsPeriodAndDiffTypeOfEachBillWithCostAccount() {
        DynamicObject draft = draft();
        // Without a cost account the draft gets no period. The assertions check that bill 5001,
        // saved in the same batch, still gets its difftype and period.
        draft.set("costaccount", null);
        assertOk(OperationServiceHelper.executeOperate("save", BILL, new DynamicObject[] {draft, bill(5001L)}, OperateOption.create()));
        DynamicObject bill = bill(5001L);
        assertEquals("B", bill.getString("difftype"));
        assertEquals(202401L, bill.getLong("period_id"));
    }

    @Test
    void saveRefusesBillWithoutEntries() {
        assertRefused(run("save", 5004L), "单据必须至少有一条分录。");
    }

    @Test
    void importSaveFillsCurrencyProductLineAndRoundedAmounts() {
        assertOk(runSub("save", 5003L));
        DynamicObject bill = bill(5003L);
        assertEquals(1L, bill.getLong("currency_id"));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(61L, entry.getLong("productline_id"));
        assertEquals(73L, entry.getLong("stocktype_id"));
        assertEquals("lot", entry.getString("noupdatecalfields"));
        // compareTo ignores scale, so 40.13 stored as 40.130 still passes.
        assertEquals(0, new BigDecimal("40.13").compareTo(entry.getBigDecimal("adjustamt")));
        DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentryentity");
        assertEquals(0, new BigDecimal("30.13").compareTo(subs.get(0).getBigDecimal("sub_adjustamt")));
        assertEquals(1002L, subs.get(1).getLong("sub_material_id"));
    }

    @Test
    void importValidatorRefusesLotWithoutLotManagement() {
        DynamicObject bill = bill(5003L);
        // The stock strategy of this entry has no lot management, so a lot value alone makes the
        // save fail.
        bill.getDynamicObjectCollection("entryentity").get(0).set("lot", "B1");
        assertRefused(OperationServiceHelper.executeOperate("save", BILL, new DynamicObject[] {bill}, OperateOption.create()),
                "库存策略没有启用批号管理，但是录入了批号。");
    }

    @Test
    void submitFindsCalRangeAndRenumbersEntries() {
        // Both bills are saved before submit. The submit then sets the last update user, the
        // period and a range for each entry, so the two entries can get different ranges (400 and
        // 401).
        assertOk(run("save", 5001L, 5002L));
        assertOk(run("submit", 5001L, 5002L));
        DynamicObject bill = bill(5002L);
        assertEquals(1L, bill.getLong("lastupdateuser_id"));
        assertEquals(202401L, bill.getLong("period_id"));
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
        assertEquals(400L, entrys.get(0).getLong("calrange_id"));
        assertEquals(401L, entrys.get(1).getLong("calrange_id"));
        assertEquals(0, new BigDecimal("10.02").compareTo(entrys.get(0).getBigDecimal("adjustamt")));
        assertEquals("B", entrys.get(1).getString("entrystatus"));
        assertEquals("lot", bill(5001L).getDynamicObjectCollection("entryentity").get(0).getString("noupdatecalfields"));
    }

    @Test
    void submitRefusesMistakes() {
        // Warehouse 302 uses location management and warehouse 303 has no matching range. Bills
        // 5007 and 5008 are built on them to trigger those two refusals.
        Scenario.store("bd_warehouse", "[{\"id\": 302, \"name\": \"WH3\", \"isopenlocation\": true}, {\"id\": 303}]");
        Scenario.store(BILL, "[" + billJson(5007L, 302L) + ", " + billJson(5008L, 303L) + "]");
        assertRefused(run("submit", 5005L), "成本调整单单据记账日期不能小于此成本账簿的当期期间起始日期。");
        assertRefused(run("submit", 5006L), "第1行分录，分录金额与结转明细金额不一致。");
        assertRefused(run("submit", 5007L), "仓库“WH3”启用了仓位管理，请录入仓位。");
        assertRefused(run("submit", 5008L), "单据“TZ-0008”第1行分录未找到核算范围。");
    }

    @Test
    void unsubmitResetsEntryStatus() {
        assertOk(run("submit", 5001L));
        assertOk(run("unsubmit", 5001L));
        assertEquals("A", bill(5001L).getDynamicObjectCollection("entryentity").get(0).getString("entrystatus"));
    }

    @Test
    void submitChecksLaterBillsAfterRowWithoutMaterial() {
        DynamicObject draft = draft();
        // A draft with createtype "O" and no material goes first. The refusal message comes from
        // 5006, so checking continues after the row without material.
        draft.set("createtype", "O");
        draft.getDynamicObjectCollection("entryentity").get(0).set("material", null);
        assertRefused(OperationServiceHelper.executeOperate("submit", BILL, new DynamicObject[] {draft, bill(5006L)}, OperateOption.create()),
                "第1行分录，分录金额与结转明细金额不一致。");
    }

    @Test
    void submitChecksLaterBillsAfterBillWithoutCostAccount() {
        DynamicObject draft = draft();
        // The same holds after a bill without a cost account: 5006's amount mismatch is still
        // reported.
        draft.set("costaccount", null);
        assertRefused(OperationServiceHelper.executeOperate("submit", BILL, new DynamicObject[] {draft, bill(5006L)}, OperateOption.create()),
                "第1行分录，分录金额与结转明细金额不一致。");
    }
}
