/*
 * Submits material dimension bills under range 1301 and checks the refusal of materials and
 * material groups that already have business data. The example stores a parameter row in
 * t_cal_dbparam, and any value of it skips the check. The tests delete every row of that table to
 * turn the check on.
 */
package kd.fi.cal.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.fi.cal.opplugin.OperationAsserts.assertOk;
import static kd.fi.cal.opplugin.OperationAsserts.messageList;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class MatAccountAndDimValidatorTest {

    private static OperationResult submit() {
        return OperationServiceHelper.executeOperate("submit", "cal_bd_materialdimension", new Object[] {1403L}, OperateOption.create());
    }

    @Test
    void materialsAndGroupsWithBusinessDataUnderTheRangeAreRefusedUnlessTheParameterIsSet() {
        Scenario.load("examples/ranges.json");
        // Longnumbers 01 and 01.01 place Ferrous under Metals. The detail row puts material 5001
        // in Ferrous, which is how the group row 6001 on bill 1403 is caught.
        Scenario.store("bd_materialgroup", """
                [{"id": 6001, "number": "G01", "name": "Metals", "longnumber": "01"},
                 {"id": 6002, "number": "G0101", "name": "Ferrous", "longnumber": "01.01"}]""");
        Scenario.store("bd_materialgroupdetail", "[{\"group\": 6002, \"material\": 5001}]");
        Scenario.store("cal_bd_materialdimension", """
                [{"id": 1403, "number": "MD03", "calorg": 100, "calrange": 1301, "entry": [{"material": 5001}, {"materialgroup": 6001}]}]""");
        // The example stores the parameter: any value skips the check.
        assertOk(submit());
        // Removing the parameter rows is what lets the second submit run the check.
        DB.execute(new DBRoute("cal"), "delete from t_cal_dbparam");
        // Steel has cost records under R01; it also belongs to a sub-group of Metals.
        assertEquals(List.of("物料/物料分类已发生业务数据。物料:Steel 物料分类：Metals"), messageList(submit()));
    }

    @Test
    void onlyTheBillWhoseMaterialHasBusinessDataIsRefusedInABatchOfOneRange() {
        Scenario.load("examples/ranges.json");
        DB.execute(new DBRoute("cal"), "delete from t_cal_dbparam");
        Scenario.store("cal_bd_materialdimension", """
                [{"id": 1403, "number": "MD03", "calorg": 100, "calrange": 1301, "entry": [{"material": 5001}]},
                 {"id": 1404, "number": "MD04", "calorg": 100, "calrange": 1301, "entry": [{"material": 5002}]}]""");
        // Both bills go in one batch. Only bill 1403 is refused, and 1404 with material 5002
        // succeeds.
        OperationResult result = OperationServiceHelper.executeOperate("submit", "cal_bd_materialdimension", new Object[] {1403L, 1404L},
                OperateOption.create());
        // Only Steel has cost records under R01.
        assertEquals(List.of("物料/物料分类已发生业务数据。物料:Steel "), messageList(result));
        assertEquals(List.of(1404L), result.getSuccessPkIds());
    }
}
