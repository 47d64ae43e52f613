package kd.fi.cal.opplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        Scenario.load("scenarios/datacheck/checks.json");
        Path file = Path.of("target/cal-rpt/out-1.parquet");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "rows");

        assertTrue(OperationServiceHelper.executeOperate("delete", "cal_calculateoutrpt", new Object[]{6001L, 6002L}, OperateOption.create()).isSuccess());
        assertFalse(Files.exists(file));
        assertTrue(QueryServiceHelper.query("cal_fileinfo", "id", null).isEmpty());
        assertEquals(0, QueryServiceHelper.query("cal_calculateoutrpt", "id", null).size());
    }
}
