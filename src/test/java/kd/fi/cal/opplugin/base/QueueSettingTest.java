/*
 * Tests that saving, enabling, disabling or deleting queue settings re-divides the queue type of
 * the stored cost records. Each test compares one string built from the records' queue types in
 * bill number order against the expected result. The string holds one character per cost record,
 * so "0005" means only the fourth record is in queue type 5.
 */
package kd.fi.cal.opplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class QueueSettingTest {

    @BeforeEach
    void load() {
        Scenario.load("scenarios/queuesetting/queues.json");
    }

    private static String queues() {
        StringBuilder s = new StringBuilder();
        // Sorting by billno fixes the character order, so each position always refers to the same
        // cost record.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "billno,queuetype", null, "billno")) {
            s.append(row.getString("queuetype"));
        }
        return s.toString();
    }

    /**
     * Returns only the success flag; the ids may be several settings at once, as with disable.
     */
    private static boolean run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "cal_queuesetting", ids, OperateOption.create()).isSuccess();
    }

    /**
     * Builds an unsaved, enabled setting with queue type "5" for one cost account and bill type.
     * Every call uses number "QS4".
     */
    private static DynamicObject newSetting(long costAccount, long billType) {
        DynamicObject qs = BusinessDataServiceHelper.newDynamicObject("cal_queuesetting");
        qs.set("number", "QS4");
        qs.set("costaccount", costAccount);
        qs.set("billtype", billType);
        qs.set("queuetype", "5");
        qs.set("enable", "1");
        return qs;
    }

    @Test
    void saveRedividesOnlyWhenTheSettingChanges() {
        // Saving the unchanged QS1 leaves every record at 0, because a save re-divides only when
        // the setting changes.
        assertTrue(run("save", 201L));
        assertEquals("0000", queues());

        DynamicObject qs = newSetting(12L, 21L);
        assertTrue(OperationServiceHelper.executeOperate("save", "cal_queuesetting", new DynamicObject[]{qs}, OperateOption.create()).isSuccess());
        // The new QS4, for account 12 and bill type 21, moves only the fourth record to 5.
        assertEquals("0005", queues());

        DynamicObject qs1 = BusinessDataServiceHelper.loadSingle(201L, "cal_queuesetting");
        qs1.set("queuetype", "4");
        assertTrue(OperationServiceHelper.executeOperate("save", "cal_queuesetting", new DynamicObject[]{qs1}, OperateOption.create()).isSuccess());
        // CR-1 matches the filter of QS2, CR-2 takes the unfiltered QS1, CR-3 is another bill type
        assertEquals("1405", queues());
    }

    @Test
    void enableAndDisableRedivideEachAccountAndBillType() {
        assertTrue(run("enable", 203L));
        assertEquals("0002", queues());
        // Disabling two settings in one call re-divides each affected account and bill type.
        assertTrue(run("disable", 202L, 203L));
        assertEquals("3300", queues());
    }

    @Test
    void deleteRedividesWithoutTheDeletedSetting() {
        assertTrue(run("delete", 201L));
        assertEquals("1000", queues());
        // After the delete the setting row is gone, and records re-divide as if it never existed.
        assertTrue(QueryServiceHelper.query("cal_queuesetting", "id", new QFilter("id", "=", 201L).toArray()).isEmpty());
    }

    @Test
    void saveOfTwoSettingsRedividesForTheChangedSecondOne() {
        DynamicObject qs = newSetting(11L, 22L);
        // Batch order matters: QS3 comes first unchanged, then the new QS4 for account 11 and bill
        // type 22 re-divides only the third record.
        DynamicObject[] batch = {BusinessDataServiceHelper.loadSingle(203L, "cal_queuesetting"), qs};
        assertTrue(OperationServiceHelper.executeOperate("save", "cal_queuesetting", batch, OperateOption.create()).isSuccess());
        // the disabled QS3 comes first and changes nothing; the new QS4 re-divides CR-3
        assertEquals("0050", queues());
    }
}
