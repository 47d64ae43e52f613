package kd.fi.cal.opplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.cal.opplugin.OperationAsserts.messageList;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

class MaterialDimensionTest {

    @BeforeEach
    void load() {
        Scenario.load("scenarios/ranges/matdim.json");
    }

    private static OperationResult run(String op, long id) {
        return OperationServiceHelper.executeOperate(op, "cal_bd_materialdimension", new Object[] {id}, OperateOption.create());
    }

    private static long entryDimension(String entity, String entry, long entryId) {
        return QueryServiceHelper.queryOne(entity, entry + ".caldimension", new QFilter[] {new QFilter(entry + ".id", "=", entryId)})
                .getLong(entry + ".caldimension");
    }

    @Test
    void saveWritesTheChangedDimensionBackToCurrentPeriodBills() {
        // The existing-business-data check is switched off by the parameter.
        CalDbParamServiceHelper.updateParam("ischeckexistdata", "1", 100L);
        OperationResult result = run("save", 1401);
        assertTrue(result.isSuccess(), messageList(result).toString());
        // Org 100 costs by profit centre: the entry moves from "material,warehouse" to the dimension with profitcenter.
        assertEquals(1202L, entryDimension("cal_bd_materialdimension", "entry", 1411));
        assertEquals(1202L, entryDimension("cal_costrecord", "entry", 1611));
        assertEquals(1202L, entryDimension("cal_costadjustbill", "entryentity", 1811));
        assertEquals(1202L, BusinessDataServiceHelper.loadSingle(1901L, "cal_balance_fifo_period").getLong("caldimension.id"));
        // A record before the current period keeps its dimension.
        assertEquals(1201L, entryDimension("cal_costrecord", "entry", 1621));
    }

    @Test
    void saveFailsWhenOnlyProfitCentreIsLeftWithoutProfitCentreCosting() {
        OperationResult result = run("save", 1402);
        assertEquals(List.of("物料核算维度保存（提交）失败，请联系管理员。"), messageList(result));
        assertEquals(1205L, entryDimension("cal_bd_materialdimension", "entry", 1421));
    }
}
