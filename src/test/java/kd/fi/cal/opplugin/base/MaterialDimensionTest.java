/*
 * Tests that saving a material dimension moves its entries to another calculation dimension and
 * writes the change back into the cost records, adjust bills and FIFO balances of the current
 * period. Each test reloads the example data and may add its own stored rows, and all assertions
 * go through one query helper that reads an entry's dimension by entry id. The tests cover the
 * write-back, a save that fails and changes nothing, and the creation of one shared dimension row.
 */
package kd.fi.cal.opplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.fi.cal.opplugin.OperationAsserts.assertOk;
import static kd.fi.cal.opplugin.OperationAsserts.messageList;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class MaterialDimensionTest {

    @BeforeEach
    void load() {
        Scenario.load("examples/ranges.json");
    }

    private static OperationResult run(String op, long id) {
        // Runs an operation on one stored material dimension by id with default options.
        return OperationServiceHelper.executeOperate(op, "cal_bd_materialdimension", new Object[] {id}, OperateOption.create());
    }

    /**
     * Reads the caldimension id of the entry row with the given id. The entry property name
     * differs by entity ("entry" or "entryentity"), so the caller passes it, and the same helper
     * serves dimensions, cost records and adjust bills.
     */
    private static long entryDimension(String entity, String entry, long entryId) {
        return QueryServiceHelper.queryOne(entity, entry + ".caldimension", new QFilter[] {new QFilter(entry + ".id", "=", entryId)})
                .getLong(entry + ".caldimension");
    }

    @Test
    void saveWritesTheChangedDimensionBackToCurrentPeriodBills() {
        // The example's parameter switches the existing-business-data check off.
        assertOk(run("save", 1401));
        // Org 100 costs by profit centre: the entry moves from "material,warehouse" to the dimension with profitcenter.
        assertEquals(1202L, entryDimension("cal_bd_materialdimension", "entry", 1411));
        // The same target id 1202 has to show up in the cost record entry, the adjust bill entry
        // and the FIFO period balance, so each document kind must be updated.
        assertEquals(1202L, entryDimension("cal_costrecord", "entry", 1611));
        assertEquals(1202L, entryDimension("cal_costadjustbill", "entryentity", 1811));
        assertEquals(1202L, BusinessDataServiceHelper.loadSingle(1901L, "cal_balance_fifo_period").getLong("caldimension.id"));
        // A record before the current period keeps its dimension.
        assertEquals(1201L, entryDimension("cal_costrecord", "entry", 1621));
    }

    @Test
    void saveFailsWhenOnlyProfitCentreIsLeftWithoutProfitCentreCosting() {
        // A material dimension of an org that does not cost by profit centre, left with the profit centre only.
        Scenario.store("bos_org", "[{\"id\": 200, \"number\": \"O2\"}]");
        // Org 200 is not set up to cost by profit centre, and dimension 1205 holds only
        // "profitcenter". That combination makes the save fail.
        Scenario.store("cal_bd_caldimension", """
                [{"id": 1205, "number": "D05", "name": "PC", "caldimension": "profitcenter", "enable": "1", "status": "C"}]""");
        Scenario.store("cal_bd_materialdimension", """
                [{"id": 1402, "number": "MD02", "calorg": 200, "calrange": 1301, "entry": [{"id": 1421, "material": 5002, "caldimension": 1205}]}]""");
        // The whole save is refused with one message, and the next assert shows the entry still
        // points at 1205, so nothing was written.
        assertEquals(List.of("物料核算维度保存（提交）失败，请联系管理员。"), messageList(run("save", 1402)));
        assertEquals(1205L, entryDimension("cal_bd_materialdimension", "entry", 1421));
    }

    @Test
    void entriesNeedingTheSameNewProfitCentreDimensionShareOneRow() {
        // Org 100 costs by profit centre and no dimension "material,profitcenter" exists yet.
        Scenario.store("cal_bd_materialdimension", """
                [{"id": 1403, "number": "MD03", "calorg": 100, "calrange": 1302,
                  "entry": [{"id": 1431, "material": 5001, "caldimension": 1203}, {"id": 1432, "material": 5002, "caldimension": 1203}]}]""");
        // Two entries of the same material dimension both start at 1203 and need the same missing
        // profit-centre dimension.
        assertOk(run("save", 1403));
        List<DynamicObject> created = QueryServiceHelper.query("cal_bd_caldimension", "id", new QFilter[] {new QFilter("number", "=", "D03-P")});
        // Exactly one dimension numbered "D03-P" is created even though two entries need it, and
        // both entries are pointed at that row.
        assertEquals(1, created.size());
        assertEquals(created.get(0).getLong("id"), entryDimension("cal_bd_materialdimension", "entry", 1431));
        assertEquals(created.get(0).getLong("id"), entryDimension("cal_bd_materialdimension", "entry", 1432));
    }
}
