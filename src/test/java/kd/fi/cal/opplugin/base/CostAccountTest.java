/*
 * Tests the cost account entity's save, enable and loadsys operations end to end by running them
 * through OperationServiceHelper and then reading back stored accounts, ranges, group records,
 * parameters and cache entries. Each test starts from a freshly loaded scenario. The small helpers
 * do two jobs: some submit an operation by id or by object, and the others reload what that
 * operation persisted. Tests that change database parameters or delete balances depend on the
 * reload before every test to keep those changes from reaching the next test.
 */
package kd.fi.cal.opplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.cal.opplugin.OperationAsserts.messageList;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Scenario;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

class CostAccountTest {

    /**
     * Entity name shared by every helper, so all operations and loads in this class target cost
     * accounts.
     */
    private static final String ACCOUNT = "cal_bd_costaccount";

    /**
     * Reloading the scenario before each test resets accounts, ranges, balances and parameters
     * that earlier tests change, such as bizgroup_model or the deleted t_cal_balance rows.
     */
    @BeforeEach
    void load() {
        Scenario.load("scenarios/costaccount/accounts.json");
    }

    /**
     * Runs a named operation on one stored account addressed only by primary key, with default
     * options; the caller inspects success and messages on the returned result.
     */
    private static OperationResult run(String op, long id) {
        return OperationServiceHelper.executeOperate(op, ACCOUNT, new Object[]{id}, OperateOption.create());
    }

    /**
     * Passes the objects themselves rather than ids, so in-memory edits on a loaded account or a
     * freshly built account go through the save operation's checks.
     */
    private static OperationResult save(DynamicObject... accounts) {
        return OperationServiceHelper.executeOperate("save", ACCOUNT, accounts, OperateOption.create());
    }

    /** New accounts of org 100 / system 500 / policy 700 / divide basis 800, from JSON records. */
    private static DynamicObject[] build(String records) {
        // Only references still null after building are filled, so a record that sets calorg to
        // 103 keeps it. The nested conditional maps each field to its default id; for example
        // "dividebasis" fails all three name tests and gets 800.
        DynamicObject[] accounts = Scenario.build(ACCOUNT, JSON.parseArray(records));
        for (DynamicObject account : accounts) {
            for (String f : new String[]{"calorg", "calsystem", "calpolicy", "dividebasis"}) {
                if (account.getDynamicObject(f) == null) {
                    account.set(f, f.equals("calorg") ? 100L : f.equals("calsystem") ? 500L : f.equals("calpolicy") ? 700L : 800L);
                }
            }
        }
        return accounts;
    }

    /**
     * Reloads from storage so assertions see what an operation persisted, not an object the test
     * changed in memory.
     */
    private static DynamicObject account(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ACCOUNT);
    }

    /**
     * Owner org ids in the stored row order of orgentry, so comparing with List.of(101L, 102L)
     * also checks the order.
     */
    private static List<Long> owners(long id) {
        List<Long> list = new ArrayList<>();
        for (DynamicObject row : account(id).getDynamicObjectCollection("orgentry")) {
            list.add(row.getLong("org_id"));
        }
        return list;
    }

    /**
     * Renders every group record as "account:booktype:sortno" and sorts the strings, so the
     * comparison does not depend on the query's row order.
     */
    private static List<String> groupRecords() {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_acctgrouprecord", "costaccount,booktype,sortno", null)) {
            list.add(row.getLong("costaccount") + ":" + row.getLong("booktype") + ":" + row.getInt("sortno"));
        }
        list.sort(null);
        return list;
    }

    @Test
    void saveFillsTheAccountCostTypeFromTheBookType() {
        // N1 gives org 103 itself; N2 falls back to org 100. Both use book type 11, so only the
        // org decides the different cost types. Success ids are read in the order the accounts
        // were passed.
        DynamicObject[] accounts = build("[{\"number\": \"N1\", \"calorg\": 103, \"booktype\": 11}, {\"number\": \"N2\", \"booktype\": 11}]");
        OperationResult result = save(accounts);
        // The message list is the failure text, so a refused save shows its reasons.
        assertTrue(result.isSuccess(), messageList(result).toString());
        // org 103 is a leaf of system 500, org 100 is not
        assertEquals("D", account((Long) result.getSuccessPkIds().get(0)).getString("accountcosttype"));
        assertEquals("B", account((Long) result.getSuccessPkIds().get(1)).getString("accountcosttype"));
    }

    @Test
    void saveWithAnotherDivideBasisUnauditsTheAccountsRanges() {
        DynamicObject ca01 = account(1001);
        ca01.set("dividebasis", 801L);
        OperateOption option = OperateOption.create();
        // The randomid variable is the cache key the test reads afterwards: after the save, key
        // "r1" in the "cal" app cache holds the unaudited range id "900".
        option.setVariableValue("randomid", "r1");
        assertTrue(OperationServiceHelper.executeOperate("save", ACCOUNT, new DynamicObject[]{ca01}, option).isSuccess());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(900L, "cal_bd_calrange").getString("status"));
        assertEquals("900", AppCache.get("cal").get("r1", String.class));
    }

    @Test
    void saveWithAnotherBookTypeRebuildsOrResortsTheGroupRecords() {
        // Enabling 1002 first gives two enabled accounts, which the old model numbers 1 and 2 by
        // account number once both are in book type 11.
        assertTrue(run("enable", 1002).isSuccess());
        DynamicObject ca01 = account(1001);
        ca01.set("booktype", 11L);
        assertTrue(save(ca01).isSuccess());
        // old group model: every enabled account, numbered by account number within its book type
        assertEquals(List.of("1001:11:1", "1002:11:2"), groupRecords());
        // Turning bizgroup_model on between two saves lets one test compare both models. After the
        // second save, 1002 keeps sortno 2 because only 1001's groups are resorted.
        CalDbParamServiceHelper.updateParam("bizgroup_model", "true", null);
        ca01 = account(1001);
        ca01.set("booktype", 12L);
        assertTrue(save(ca01).isSuccess());
        // new group model: only the saved account's groups are sorted again
        assertEquals(List.of("1001:12:1", "1002:11:2"), groupRecords());
    }

    @Test
    void saveWithoutAnyBalanceRunsTheOneTimeUpgrade() {
        // Clearing every balance row and switching accountrange_enable off before a save sets up
        // the one-time upgrade. The assertions below check the parameters and balance update rules
        // that save leaves behind.
        DB.execute(new DBRoute("cal"), "delete from t_cal_balance");
        CalDbParamServiceHelper.updateParam("accountrange_enable", "false", null);
        assertTrue(save(account(1001)).isSuccess());
        // the enabled owner-range account takes every owner of its org in the accounting system
        assertEquals(List.of(101L, 102L), owners(1001));
        assertTrue(CalDbParamServiceHelper.getBoolean("accountrange_enable"));
        assertTrue(CalDbParamServiceHelper.getBoolean("bizgroup_model"));
        assertTrue(CalDbParamServiceHelper.getBoolean("cal_bal_data_compression"));
        assertEquals("NEW", CalDbParamServiceHelper.getString("cal_sort_algorithm", null));
        assertTrue(BusinessDataServiceHelper.loadSingle(1925354803823900672L, "cal_balupdaterule").getBoolean("enable"));
        assertFalse(BusinessDataServiceHelper.loadSingle(1169503483590606848L, "cal_balupdaterule").getBoolean("enable"));
    }

    @Test
    void saveRefusesMissingFieldsAndChangedOrgOfAnAccountWithBalances() {
        // Scenario.build is used directly instead of build, so calsystem and dividebasis stay
        // empty. Two messages come back, one for each missing field.
        assertEquals(List.of("请录入“核算体系”。", "请录入“划分依据”。"),
                messageList(save(Scenario.build(ACCOUNT, JSON.parseArray("[{\"number\": \"N1\", \"calorg\": 100, \"calpolicy\": 700, \"booktype\": 11}]")))));
        DynamicObject ca01 = account(1001);
        // 1001 has balances in the scenario, so changing only its org is enough to refuse the
        // save.
        ca01.set("calorg", 103L);
        assertEquals(List.of("成本账簿“CA01”已有余额数据，保存时不能修改核算组织、核算体系或核算政策。"), messageList(save(ca01)));
    }

    @Test
    void saveRefusesRepeatedOwnersAndOwnersOfAnotherBookOfTheSameType() {
        // Both owner rows name org 104, so the second row is reported as a repeat of the first.
        assertEquals(List.of("第2行与第1行重复，请删除一条分录。"),
                messageList(save(build("[{\"number\": \"N1\", \"booktype\": 12, \"orgentry\": [{\"org\": 104}, {\"org\": 104}]}]"))));
        assertEquals(List.of("第1行，货主同时还属于成本账簿“CA06”，且账簿类别都是“BT03”。"),
                messageList(save(build("[{\"number\": \"N2\", \"booktype\": 12, \"orgentry\": [{\"org\": 102}]}]"))));
    }

    @Test
    void enableAllowsOneAccountPerOrgAndBookTypeAndOneMainAccountPerOrg() {
        // The order matters. Once 1002 is enabled, 1003 is refused as a second main account and
        // 1004 as a second account of the same org and book type. The last assert shows that a
        // refused enable stores nothing.
        assertTrue(run("enable", 1002).isSuccess());
        assertEquals(List.of("同一核算组织只能启用一个主账簿。"), messageList(run("enable", 1003)));
        assertEquals(List.of("同一账簿类别下相同核算组织的成本账簿只能启用一个。"), messageList(run("enable", 1004)));
        assertFalse(account(1004).getBoolean("enable"));
    }

    @Test
    void loadSysAddsTheOwnersOfTheAccountingSystemAndRefusesOwnersOfAnotherBook() {
        // loadsys adds org 101 and org 102 to 1001 in order. The second row is stored with seq 2.
        assertTrue(run("loadsys", 1001).isSuccess());
        assertEquals(List.of(101L, 102L), owners(1001));
        assertEquals(2, account(1001).getDynamicObjectCollection("orgentry").get(1).getInt("seq"));
        // Owner 5 already belongs to CA04 under the same book type, so loadsys on 1005 is refused
        // and no owner rows are written at all.
        assertEquals(List.of("第1行，货主“Owner 5”同时还属于成本账簿“CA04”，且账簿类别都是“BT01”。"), messageList(run("loadsys", 1005)));
        assertTrue(owners(1005).isEmpty());
    }

    @Test
    void saveOfTwoAccountsWithAnotherDivideBasisUnauditsTheRangesOfBoth() {
        // A second audited range on 1002 gives both saved accounts a range to unaudit. The cache
        // then holds both ids joined by a comma in save order, "900,901".
        Scenario.store("cal_bd_calrange", "[{\"id\": 901, \"number\": \"R2\", \"costaccount\": 1002, \"enable\": \"1\", \"status\": \"C\"}]");
        DynamicObject ca01 = account(1001);
        DynamicObject ca02 = account(1002);
        ca01.set("dividebasis", 801L);
        ca02.set("dividebasis", 801L);
        OperateOption option = OperateOption.create();
        option.setVariableValue("randomid", "r2");
        assertTrue(OperationServiceHelper.executeOperate("save", ACCOUNT, new DynamicObject[]{ca01, ca02}, option).isSuccess());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(901L, "cal_bd_calrange").getString("status"));
        assertEquals("900,901", AppCache.get("cal").get("r2", String.class));
    }

    @Test
    void loadSysSkipsAnOwnerRowWithoutOrg() {
        // Stores an account whose only owner row has a seq but no org. loadsys must succeed and
        // still add org 104.
        Scenario.store(ACCOUNT, "[{\"id\": 1007, \"number\": \"CA07\", \"calorg\": 103, \"calsystem\": 500, \"calpolicy\": 700,"
                + " \"booktype\": 12, \"dividebasis\": 800, \"orgentry\": [{\"seq\": 1}]}]");
        OperationResult result = run("loadsys", 1007);
        assertTrue(result.isSuccess(), messageList(result).toString());
        assertTrue(owners(1007).contains(104L));
    }
}
