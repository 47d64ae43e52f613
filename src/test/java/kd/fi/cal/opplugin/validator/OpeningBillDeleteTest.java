/*
 * Deletes opening inventory bills loaded from the example together with bills stored by each test,
 * then checks which bills still exist. Bill 12001 points at source 11001. A delete is refused
 * while it concerns a bill produced by syncing an opening inventory bill. Bills that share a
 * source are refused together within one operation.
 */
package kd.fi.cal.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.cal.opplugin.OperationAsserts.assertRefused;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class OpeningBillDeleteTest {

    @Test
    void deleteRefusedWhileAuditedInventoryOpeningBillNeedsIt() {
        Scenario.load("examples/openingbill.json");
        // Bill 12002 has status A and points at another source, 11002, so only it should be
        // deletable.
        Scenario.store("cal_initbill",
                "[{\"id\": 12002, \"billno\": \"QC-1002\", \"billstatus\": \"A\", \"costaccount\": 10, \"calorg\": 100, \"bizbillid\": 11002}]");
        OperationResult result = OperationServiceHelper.executeOperate("delete", "cal_initbill",
                new Object[]{12001L, 12002L}, OperateOption.create());
        // In a mixed batch only 12001 is refused; 12002 is still deleted.
        assertRefused(result, "初始库存单同步生成的单据，不允许删除。");
        assertTrue(QueryServiceHelper.exists("cal_initbill", 12001L));
        assertFalse(QueryServiceHelper.exists("cal_initbill", 12002L));
    }

    @Test
    void deleteRefusesEveryBillOfTheSameSourceInOneOperation() {
        Scenario.load("examples/openingbill.json");
        // Bill 12003 shares source 11001 with bill 12001, which brings it into the same refusal.
        Scenario.store("cal_initbill",
                "[{\"id\": 12003, \"billno\": \"QC-1003\", \"billstatus\": \"A\", \"costaccount\": 10, \"calorg\": 100, \"bizbillid\": 11001}]");
        OperationResult result = OperationServiceHelper.executeOperate("delete", "cal_initbill",
                new Object[]{12001L, 12003L}, OperateOption.create());
        // Neither bill is deleted, even though 12003 has status A.
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(QueryServiceHelper.exists("cal_initbill", 12001L));
        assertTrue(QueryServiceHelper.exists("cal_initbill", 12003L));
    }
}
