/*
 * Tests voucher operations on cal_costrecord and cal_costadjustbill: deleting formal and temporary
 * vouchers, repairing voucher write-back, and generating or deleting vouchers under validators.
 * Each test starts from a Scenario.load of a voucher scenario. Tests read the success pk ids and
 * message lists of the result, then query the voucher fields on the record and whether gl_voucher,
 * cal_voucher or ai_daptracker rows still exist. setParam saves the ai parameter createxlamode,
 * which the tests set to dap_reg_new to take the integration deletion path.
 */
package kd.fi.cal.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.cal.opplugin.OperationAsserts.messageList;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VoucherRepairTest {

    private static OperationResult run(String operation, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, OperateOption.create());
    }

    private static DynamicObject row(String entity, String fields, long id) {
        // Reads the named fields of one row by primary key.
        return QueryServiceHelper.queryOne(entity, fields, new QFilter("id", "=", id).toArray());
    }

    private static DynamicObject record(long id) {
        return row("cal_costrecord", "isfivoucher,fivouchernum,fivoucherid,istempvoucher", id);
    }

    /**
     * Loads the whole bill, changes one field and saves it back.
     */
    private static void set(String entity, long id, String field, Object value) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
        bill.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * Saves an app parameter row, and later operations in the same test read it.
     */
    private static void setParam(String appId, String key, String value) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_appparameter");
        param.set("appid", appId);
        param.set("viewtype", "10");
        param.set("paramkey", key);
        param.set("paramvalue", value);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    @Test
    void deleteFormalVoucherInGeneralLedgerClearsRecord() {
        Scenario.load("scenarios/voucher/records.json");
        OperationResult result = run("deletefivoucher", "cal_costrecord", 7001L, 7002L);
        // Only 7001 succeeds. 7002 has no formal voucher, and its message is the only one in the
        // result.
        assertEquals(List.of(7001L), result.getSuccessPkIds());
        assertEquals(List.of("选中的单据尚未生成正式凭证或凭证已删除。"), messageList(result));
        assertFalse(QueryServiceHelper.exists("gl_voucher", 9001L));
        // Deleting the voucher also clears the record's flag and sets its voucher id back to 0.
        DynamicObject record = record(7001);
        assertFalse(record.getBoolean("isfivoucher"));
        assertEquals(0L, record.getLong("fivoucherid"));
    }

    @Test
    void deleteFormalVoucherThroughIntegrationResetsChildTempFlag() {
        Scenario.load("scenarios/voucher/records.json");
        // Under dap_reg_new, deleting 7003's voucher also removes voucher 9008 and resets the
        // temporary voucher flag of the child record 7010.
        setParam("ai", "createxlamode", "dap_reg_new");
        OperationResult result = run("deletefivoucher", "cal_costrecord", 7003L);
        assertEquals(List.of(7003L), result.getSuccessPkIds());
        assertFalse(QueryServiceHelper.exists("gl_voucher", 9003L));
        assertFalse(QueryServiceHelper.exists("gl_voucher", 9008L));
        assertFalse(record(7003).getBoolean("isfivoucher"));
        assertFalse(record(7010).getBoolean("istempvoucher"));
    }

    @Test
    void deleteTempVoucherResetsChildRecords() {
        Scenario.load("scenarios/voucher/records.json");
        // Deleting 7006's temporary voucher also resets the flag on its child record 7011.
        OperationResult result = run("deletetempvoucher", "cal_costrecord", 7006L);
        assertEquals(List.of(7006L), result.getSuccessPkIds());
        assertFalse(record(7006).getBoolean("istempvoucher"));
        assertFalse(record(7011).getBoolean("istempvoucher"));
    }

    @Test
    void voucherRefusedByGeneralLedgerFailsItsRecordInBothModes() {
        Scenario.load("scenarios/voucher/records.json");
        // The first pass saves no parameter, and the second saves dap_reg_new. In both passes
        // voucher 9007 is refused, so it remains and record 7007 keeps its flag.
        for (String mode : new String[]{null, "dap_reg_new"}) {
            if (mode != null) {
                setParam("ai", "createxlamode", mode);
            }
            OperationResult result = run("deletefivoucher", "cal_costrecord", 7007L);
            assertTrue(result.getSuccessPkIds().isEmpty());
            // The message starts with the record's bill number, followed by the voucher number.
            assertEquals(List.of("CR-0007:凭证V-7已审核，不允许删除。"), messageList(result));
            assertTrue(QueryServiceHelper.exists("gl_voucher", 9007L));
            assertTrue(record(7007).getBoolean("isfivoucher"));
        }
    }

    @Test
    void repairCostRecordVoucherWriteBack() {
        Scenario.load("scenarios/voucher/records.json");
        // The delete repair clears the voucher fields of record 7004 and removes cal_voucher row
        // 4.
        assertTrue(run("repairdeletevoucher", "cal_costrecord", 7004L).isSuccess());
        DynamicObject deleted = record(7004);
        assertFalse(deleted.getBoolean("isfivoucher"));
        assertEquals(0L, deleted.getLong("fivoucherid"));
        assertFalse(QueryServiceHelper.exists("cal_voucher", 4L));

        // The create repair writes the voucher number and id back onto record 7005.
        assertTrue(run("repaircreatevoucher", "cal_costrecord", 7005L).isSuccess());
        DynamicObject created = record(7005);
        assertTrue(created.getBoolean("isfivoucher"));
        assertEquals("V-5", created.getString("fivouchernum"));
        assertEquals(9005L, created.getLong("fivoucherid"));
    }

    @Test
    void generateVoucherChecksInventoryBill() {
        Scenario.load("scenarios/voucher/records.json");
        OperationResult result = run("generatevoucher", "cal_costrecord", 7001L, 7002L);
        // 7001 passes, and 7002 is refused because its inventory bill has been unaudited.
        assertEquals(List.of(7001L), result.getSuccessPkIds());
        assertEquals(List.of("您选择的单据在库存系统已反审核，不允许生成凭证。"), messageList(result));

        set("im_purinbill", 8001L, "lastupdatetime", "2024-01-15 12:00:00");
        // After im_purinbill 8001's last update time is changed, 7001 is refused until it is
        // synchronised again.
        assertEquals(List.of("您选择的单据在库存系统再次审核后，需要重新同步后，再生成凭证。"),
                messageList(run("generatevoucher", "cal_costrecord", 7001L)));
    }

    @Test
    void repairCostAdjustBillVoucherWriteBack() {
        Scenario.load("scenarios/voucher/adjust.json");
        assertTrue(run("repairdeletevoucher", "cal_costadjustbill", 5001L, 5002L).isSuccess());
        // The delete repair clears isvoucher on 5001, deletes tracker 1 and keeps tracker 2.
        assertFalse(row("cal_costadjustbill", "isvoucher", 5001L).getBoolean("isvoucher"));
        assertFalse(QueryServiceHelper.exists("ai_daptracker", 1L));
        assertTrue(QueryServiceHelper.exists("ai_daptracker", 2L));

        assertTrue(run("repaircreatevoucher", "cal_costadjustbill", 5001L, 5002L).isSuccess());
        // The create repair sets isvoucher on 5002 only; 5001 stays false.
        assertFalse(row("cal_costadjustbill", "isvoucher", 5001L).getBoolean("isvoucher"));
        assertTrue(row("cal_costadjustbill", "isvoucher", 5002L).getBoolean("isvoucher"));
    }

    @Test
    void costAdjustVoucherValidators() {
        Scenario.load("scenarios/voucher/adjust.json");
        // Bill 5001 passes generation. Bill 5002 fails both on its book date and on deletion in a
        // closed period. Bill 5003 is refused both ways, for its create type under the listed
        // write-off methods.
        assertEquals(List.of(5001L), run("generatevoucher", "cal_costadjustbill", 5001L).getSuccessPkIds());
        assertEquals(List.of("记账日期必须大于等于当前期间。"), messageList(run("generatevoucher", "cal_costadjustbill", 5002L)));
        assertEquals(List.of("不能删除核算已结账期间的凭证。"), messageList(run("deletevoucher", "cal_costadjustbill", 5002L)));
        assertEquals(List.of("暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的成本调整单不允许手工生成凭证，凭证统一由应付模块处理。"),
                messageList(run("generatevoucher", "cal_costadjustbill", 5003L)));
        assertEquals(List.of("暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的成本调整单不允许手工删除凭证，凭证统一由应付模块处理。"),
                messageList(run("deletevoucher", "cal_costadjustbill", 5003L)));
    }
}
