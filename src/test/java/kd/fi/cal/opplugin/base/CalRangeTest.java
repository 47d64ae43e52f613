/*
 * JUnit tests for operations on cal_bd_calrange, run through OperationServiceHelper against
 * scenario data. Before each test, load stores examples/ranges.json, a second account CA02, the
 * disabled warehouse 3002 and ranges R03 and R04. Each test then runs save or submit by id and
 * checks either the returned messages or the caldimension each range ends up linked to.
 */
package kd.fi.cal.opplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.cal.opplugin.OperationAsserts.assertOk;
import static kd.fi.cal.opplugin.OperationAsserts.messageList;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class CalRangeTest {

    @BeforeEach
    void load() {
        Scenario.load("examples/ranges.json");
        // A second account, a disabled warehouse and two ranges that only this test uses.
        Scenario.store("cal_bd_costaccount", """
                [{"id": 1002, "number": "CA02", "calorg": 100, "accountcosttype": "A"}]""");
        Scenario.store("bd_warehouse", """
                [{"id": 3002, "number": "W02", "name": "Old", "enable": "0"}]""");
        Scenario.store("cal_bd_calrange", """
                [{"id": 1303, "number": "R03", "costaccount": 1002, "caldimension": 1201, "dividebasis": 1101,
                  "entry": [{"material": 5001, "warehouse": 3001}, {"material": 5001, "warehouse": 3001}]},
                 {"id": 1304, "number": "R04", "costaccount": 1002, "caldimension": 1201, "dividebasis": 1101,
                  "entry": [{"material": 5002, "warehouse": 3002}]}]""");
    }

    /**
     * Runs the operation by primary keys with default options and returns the result without
     * asserting anything.
     */
    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "cal_bd_calrange", ids, OperateOption.create());
    }

    /**
     * Reloads the stored range so assertions see what the operation saved.
     */
    private static DynamicObject range(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cal_bd_calrange");
    }

    @Test
    void submitPointsRangesOfAProfitCentreAccountToDimensionsWithProfitCentre() {
        assertOk(run("submit", 1301L, 1302L));
        // An enabled dimension with the same fields plus profitcenter exists: the range is re-pointed to it.
        assertEquals(1202L, range(1301).getLong("caldimension.id"));
        // None exists for "material": a copy "D03-P" is created and linked.
        DynamicObject created = QueryServiceHelper.queryOne("cal_bd_caldimension", "id,name,caldimension,masterid,ispreset",
                new QFilter[] {new QFilter("number", "=", "D03-P")});
        assertEquals("material,profitcenter", created.getString("caldimension"));
        // The copy's name is the source dimension's name followed by 利润中心, and its masterid points
        // at the source row 1203.
        assertEquals("Mat+利润中心", created.getString("name"));
        assertEquals(1203L, created.getLong("masterid"));
        assertTrue(created.getBoolean("ispreset"));
        assertEquals(created.getLong("id"), range(1302).getLong("caldimension.id"));
    }

    @Test
    void duplicateRangesAreRefused() {
        // An imported save of a range with the stored R01's account and entry values.
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", "1");
        DynamicObject[] imported = Scenario.build("cal_bd_calrange", JSON.parseArray(
                "[{\"id\": 1305, \"number\": \"R05\", \"costaccount\": 1001, \"dividebasis\": 1101,"
                        + " \"entry\": [{\"material\": 5002, \"warehouse\": 3001}, {\"material\": 5001, \"warehouse\": 3001}]}]"));
        OperationResult result = OperationServiceHelper.executeOperate("save", "cal_bd_calrange", imported, option);
        // Messages come per entry row in order: row 1 (5002, 3001) matches R02 and row 2 (5001,
        // 3001) matches R01. Each row is therefore compared by account plus that row's values, not
        // by the whole entry set.
        assertEquals(List.of("第1行，系统已存在相同成本账簿与分录维度的核算范围，编码：R02。",
                "第2行，系统已存在相同成本账簿与分录维度的核算范围，编码：R01。"), messageList(result));
        // A refused save leaves no stored row with id 1305.
        assertFalse(QueryServiceHelper.exists("cal_bd_calrange", 1305L));
        // Two entry rows of one range with the same dimensions.
        assertEquals(List.of("当前核算范围存在相同的分录维度，请检查。"), messageList(run("submit", 1303L)));
    }

    @Test
    void saveRefusesADisabledWarehouse() {
        OperationResult result = run("save", 1304L);
        assertFalse(result.isSuccess());
        // Row numbers count from 1, and the name Old comes from the stored warehouse record.
        assertEquals(List.of("第1行，仓库“Old”未审核或已禁用。"), messageList(result));
    }

    @Test
    void rangesSharingADimensionGetOneNewRowWithProfitCentreAndOtherAccountsKeepTheirs() {
        // Two ranges of the profit-centre account and one of account CA02 (type A), all on D03 "material".
        Scenario.store("cal_bd_calrange", """
                [{"id": 1306, "number": "R06", "costaccount": 1001, "caldimension": 1203, "dividebasis": 1101, "entry": [{"material": 5001}]},
                 {"id": 1307, "number": "R07", "costaccount": 1002, "caldimension": 1203, "dividebasis": 1101, "entry": [{"material": 5001}]}]""");
        // 1302 and 1306 share account 1001 and dimension 1203, so one D03-P row serves both, while
        // 1307 on account CA02 keeps 1203.
        assertOk(run("submit", 1302L, 1306L, 1307L));
        List<DynamicObject> created = QueryServiceHelper.query("cal_bd_caldimension", "id", new QFilter[] {new QFilter("number", "=", "D03-P")});
        // Exactly one copy is created, not one per range.
        assertEquals(1, created.size());
        assertEquals(created.get(0).getLong("id"), range(1302).getLong("caldimension.id"));
        assertEquals(created.get(0).getLong("id"), range(1306).getLong("caldimension.id"));
        assertEquals(1203L, range(1307).getLong("caldimension.id"));
    }
}
