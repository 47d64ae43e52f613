/*
 * Drives the reexecute operation on business sync logs and group-account logs, with the scenario
 * data reloaded before each test. It then reads back each log's success field, compared as a
 * string, and its log text, together with the cost records of the bill the log points at. One
 * reexecute call can cover several logs, and each log then ends with its own status and text. Some
 * tests rely on order: a second run, or a second log read after the first, sees what the earlier
 * run changed.
 */
package kd.fi.cal.opplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ReExecuteTest {

    @BeforeEach
    void load() {
        Scenario.load("scenarios/setting/reexecute.json");
    }

    private static OperationResult reexecute(String entity, Object... ids) {
        return OperationServiceHelper.executeOperate("reexecute", entity, ids, OperateOption.create());
    }

    private static DynamicObject log(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cal_businesslog");
    }

    /**
     * Cost records are matched to a bill through bizbillid. Only the cost account and entry
     * material columns are read.
     */
    private static DynamicObjectCollection costRecords(long billId) {
        return QueryServiceHelper.query("cal_costrecord", "costaccount,entry.material",
                new QFilter("bizbillid", "=", billId).toArray());
    }

    @Test
    void failedAuditLogIsRedoneAndLogsOfMissingOrUncostedBillsAreClosed() {
        // Four logs are handled in one call and the operation succeeds as a whole, even though
        // only 5001 is redone. The other three end with the statuses and texts asserted below.
        assertTrue(reexecute("cal_businesslog", 5001L, 5003L, 5006L, 5009L).isSuccess());
        assertEquals("1", log(5001).getString("success"));
        // Redoing 5001 should create bill 1001's cost record under cost account 30.
        assertEquals(30L, costRecords(1001).get(0).getLong("costaccount"));
        assertEquals("5", log(5003).getString("success"));
        assertEquals("业务单据已删除。", log(5003).getString("log"));
        assertEquals("3", log(5006).getString("success"));
        assertEquals("单据所属组织没有启用的主成本账簿，未生成核算成本记录。", log(5006).getString("log"));
        assertEquals("业务单据缺少业务对象或组织，无法生成核算成本记录。", log(5009).getString("log"));
    }

    @Test
    void closedLogIsRefused() {
        // Log 5002 already has status 3, so it is refused and its status does not change.
        OperationResult result = reexecute("cal_businesslog", 5002L);
        assertFalse(result.isSuccess());
        assertEquals("业务对象“采购入库单”单据“PI-002”的同步日志已关闭，不能重新执行。",
                result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("3", log(5002).getString("success"));
    }

    @Test
    void unauditRemovesTheCostRecordAndTheCheckServiceFindsNone() {
        // Reexecuting 5004 should remove bill 1002's cost records. Log 5005 is run afterwards,
        // finds no record and is given status 3.
        assertTrue(reexecute("cal_businesslog", 5004L).isSuccess());
        assertTrue(costRecords(1002).isEmpty());
        assertEquals("1", log(5004).getString("success"));
        assertTrue(reexecute("cal_businesslog", 5005L).isSuccess());
        assertEquals("3", log(5005).getString("success"));
        assertEquals("单据没有核算成本记录。", log(5005).getString("log"));
    }

    @Test
    void failedResyncOfABillAuditedLaterNeedsNoRerun() {
        assertTrue(reexecute("cal_businesslog", 5007L).isSuccess());
        assertEquals("5", log(5007).getString("success"));
        assertEquals("单据已审核成功，无需重新同步。", log(5007).getString("log"));
    }

    @Test
    void groupAccountLogRegeneratesTheGroupRecordOnlyAfterTheMainAccountClosed() {
        // 6001 is run twice. Afterwards bill 1002 is expected to have records under accounts 30
        // and 31.
        assertTrue(reexecute("cal_groupacctlog", 6001L).isSuccess());
        assertTrue(reexecute("cal_groupacctlog", 6001L).isSuccess());
        // The accounts are sorted because the query gives no order.
        List<Long> accounts = costRecords(1002).stream().map(r -> r.getLong("costaccount")).sorted().toList();
        assertEquals(List.of(30L, 31L), accounts);
        assertEquals(501L, costRecords(1002).get(1).getLong("entry.material"));
        OperationResult refused = reexecute("cal_groupacctlog", 6002L);
        // 6002 is refused because the period of the legal-entity cost account that holds the
        // bookdate is not yet closed.
        assertEquals("法人成本账簿“Legal”记账日期所在期间未结账，不能生成关联方成本。",
                refused.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void auditLogRefusedUnderIntegrationKeepsItsStatus() {
        // Storing parameter INV0005 of the im app as true makes the batch with 5001 and 5007 fail,
        // and 5001 keeps status 3.
        Scenario.store("bos_appparameter", "[{\"id\": 1, \"appid\": \"im\", \"viewtype\": \"10\", \"paramkey\": \"INV0005\", \"paramvalue\": \"true\"}]");
        assertFalse(reexecute("cal_businesslog", 5001L, 5007L).isSuccess());
        assertEquals("3", log(5001).getString("success"));
    }
}
