/*
 * Tests data-check configuration saves and a scheduled check run. load seeds the data-checks
 * scenario plus item 401 (CI01), a check-mode A item on bizobject 31 with the custom plugin and a
 * queuetype filter; the task tests refer to it by id. Saving a plan creates an sch_job and an
 * sch_schedule, and later plan saves update that schedule. The job's class name and number
 * parameter then let JobClient.dispatch run the plan's tasks, which write cal_datacheckresult
 * rows.
 */
package kd.fi.cal.opplugin.datacheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Scenario;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataCheckTest {

    /**
     * Plugin class that filter-mode items are expected to receive on save.
     */
    private static final String CUSTOM = "kd.fi.cal.business.datacheck.item.CustomDataCheck";

    @BeforeEach
    void load() {
        Scenario.load("examples/data-checks.json");
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("cal_datacheckitem");
        item.set("id", 401L);
        item.set("number", "CI01");
        item.set("checkmode", "A");
        item.set("bizobject", 31L);
        item.set("expmsgfields", "billno,costaccount");
        item.set("plugin", CUSTOM);
        item.set("customfilter_tag", filter("queuetype", "0"));
        SaveServiceHelper.save(new DynamicObject[]{item});
    }

    /**
     * Builds the filter JSON as a single equality row on one field.
     */
    private static String filter(String field, String value) {
        return "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"=\",\"value\":\"" + value + "\"}]},\"expression\":\"\"}";
    }

    private static OperationResult save(String entity, DynamicObject obj) {
        return OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{obj}, OperateOption.create());
    }

    private static String firstMessage(OperationResult result) {
        // Asserting failure first makes a save that unexpectedly passes fail here, rather than at
        // an index into an empty message list.
        assertFalse(result.isSuccess());
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    private static DynamicObject savePlan() {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cal_datacheckplan");
        plan.set("number", "P001");
        plan.set("name", "Daily");
        plan.set("ckmon", true);
        plan.set("cyclenum", 1);
        assertTrue(save("cal_datacheckplan", plan).isSuccess());
        // The plan is reloaded so the job and schedule references written during save can be read.
        return BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "cal_datacheckplan");
    }

    @Test
    void planSaveCreatesJobAndScheduleThenUpdatesTheSchedule() {
        DynamicObject plan = savePlan();
        DynamicObject job = QueryServiceHelper.queryOne("sch_job", "id,classname,params,entryentity.paramvalue", new QFilter("number", "=", "P001").toArray());
        // The job runs the schedule task class, and the plan number appears both in the params
        // JSON and in the job's parameter entry.
        assertEquals("kd.fi.cal.formplugin.datacheck.DataCheckScheduleTask", job.getString("classname"));
        assertEquals("{\"number\":\"P001\"}", job.getString("params"));
        assertEquals("P001", job.getString("entryentity.paramvalue"));
        assertEquals(job.getLong("id"), plan.getLong("job.id"));
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle(plan.getLong("schedule.id"), "sch_schedule");
        assertEquals(job.getLong("id"), schedule.getLong("job.id"));
        assertTrue(schedule.getBoolean("ckmon"));

        // Saving again changes the existing schedule instead of adding a second one.
        plan.set("txtdesc", "every Monday");
        assertTrue(save("cal_datacheckplan", plan).isSuccess());
        assertEquals("every Monday", BusinessDataServiceHelper.loadSingle(plan.getLong("schedule.id"), "sch_schedule").getString("txtdesc"));
        assertEquals(1, QueryServiceHelper.query("sch_schedule", "id", null).size());
    }

    @Test
    void itemSaveChecksFilterOrPluginAndSetsTheCustomPlugin() {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("cal_datacheckitem");
        item.set("number", "CI02");
        item.set("checkmode", "A");
        item.set("bizobject", 31L);
        item.set("expmsgfields", "billno");
        // An item with no filter is refused, and so is a filter on an unknown field. A valid
        // filter saves, and the item gets CUSTOM even though no plugin was set.
        assertTrue(firstMessage(save("cal_datacheckitem", item)).contains("请输入过滤条件"));

        item.set("customfilter_tag", filter("nosuchfield", "1"));
        assertTrue(firstMessage(save("cal_datacheckitem", item)).contains("过滤条件配置有误"));

        item.set("customfilter_tag", filter("billno", "CR-2"));
        assertTrue(save("cal_datacheckitem", item).isSuccess());
        assertEquals(CUSTOM, BusinessDataServiceHelper.loadSingle(item.getPkValue(), "cal_datacheckitem").getString("plugin"));

        DynamicObject pluginItem = BusinessDataServiceHelper.newDynamicObject("cal_datacheckitem");
        pluginItem.set("number", "CI03");
        // A mode B item needs a plugin class that exists: an unknown class name is refused, and
        // CUSTOM is accepted.
        pluginItem.set("checkmode", "B");
        pluginItem.set("plugin", "x.NoSuch");
        assertTrue(firstMessage(save("cal_datacheckitem", pluginItem)).contains("您配置的插件不存在"));
        pluginItem.set("plugin", CUSTOM);
        assertTrue(save("cal_datacheckitem", pluginItem).isSuccess());
    }

    @Test
    void taskSaveRefusesNoItemsAndRepeatedItems() {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cal_datachecktask");
        task.set("number", "T001");
        // A task with no entries is refused. Two rows with the same item are refused, naming both
        // rows and the item number, and removing the second row lets the save pass.
        assertTrue(firstMessage(save("cal_datachecktask", task)).contains("至少存在一项检查项"));
        for (int seq = 1; seq <= 2; seq++) {
            DynamicObject entry = task.getDynamicObjectCollection("entryentity").addNew();
            entry.set("seq", seq);
            entry.set("checkitem", 401L);
        }
        assertEquals("第1行和第2行存在重复检查项:CI01,请修改。", firstMessage(save("cal_datachecktask", task)));
        task.getDynamicObjectCollection("entryentity").remove(1);
        assertTrue(save("cal_datachecktask", task).isSuccess());
    }

    @Test
    void firedJobRunsThePlanTasksAndRecordsFindings() {
        DynamicObject plan = savePlan();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cal_datachecktask");
        task.set("number", "T001");
        task.set("plan", plan.getPkValue());
        task.getDynamicObjectCollection("entryentity").addNew().set("checkitem", 401L);
        assertTrue(save("cal_datachecktask", task).isSuccess());

        // Building the JobInfo from the plan's job class and number mimics the scheduler firing
        // the job.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName("P001");
        jobInfo.setTaskClassname(plan.getString("job.classname"));
        jobInfo.setParams(Map.of("number", "P001"));
        JobClient.dispatch(jobInfo);

        DynamicObjectCollection results = QueryServiceHelper.query("cal_datacheckresult", "checkitem,bizbillid,exceptmsg", null);
        assertEquals(1, results.size());
        // One finding for bill 101. Its message lists the expmsgfields as field:value pairs, with
        // the cost account shown by its name.
        assertEquals(101L, results.get(0).getLong("bizbillid"));
        assertEquals("billno:CR-1;costaccount:Account 1;", results.get(0).getString("exceptmsg"));
        assertNotEquals(0L, results.get(0).getLong("checkitem"));
    }

    @Test
    void itemsSavedTogetherAllGetTheCustomPlugin() {
        DynamicObject[] items = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            items[i] = BusinessDataServiceHelper.newDynamicObject("cal_datacheckitem");
            items[i].set("number", "CI1" + i);
            items[i].set("checkmode", "A");
            items[i].set("bizobject", 31L);
            items[i].set("expmsgfields", "billno");
            items[i].set("customfilter_tag", filter("billno", "CR-2"));
        }
        // Both items are saved in one call, and the second is checked for CUSTOM, so the plugin
        // must be set on every item in the batch, not only the first.
        assertTrue(OperationServiceHelper.executeOperate("save", "cal_datacheckitem", items, OperateOption.create()).isSuccess());
        assertEquals(CUSTOM, BusinessDataServiceHelper.loadSingle(items[1].getPkValue(), "cal_datacheckitem").getString("plugin"));
    }
}
