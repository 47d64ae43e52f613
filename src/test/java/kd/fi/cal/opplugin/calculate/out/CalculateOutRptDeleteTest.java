/*
 * Checks that deleting cal_calculateoutrpt row 6001 removes the data file on disk and the
 * cal_fileinfo row that describes it.
 */
package kd.fi.cal.opplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class CalculateOutRptDeleteTest {

    @Test
    void deleteRemovesTheDataFileAndItsInfoRecord() throws Exception {
        Scenario.load("examples/data-checks.json");
        // The file is written at filepath plus filename under target, so the delete has a real
        // file to remove.
        Scenario.store("cal_fileinfo",
                "[{\"id\": 5001, \"filepath\": \"target/cal-rpt/\", \"filename\": \"out-1.parquet\"}]");
        Path file = Path.of("target/cal-rpt/out-1.parquet");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "rows");

        assertTrue(OperationServiceHelper.executeOperate("delete", "cal_calculateoutrpt", new Object[]{6001L}, OperateOption.create()).isSuccess());
        assertFalse(Files.exists(file));
        assertTrue(QueryServiceHelper.query("cal_fileinfo", "id", null).isEmpty());
    }
}
