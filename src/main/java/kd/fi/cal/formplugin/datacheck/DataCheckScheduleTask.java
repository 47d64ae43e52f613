/*
 * Scheduled task that finds an inspection plan by the "number" parameter and runs every check item
 * of every task of that plan. Each check item names an IDataCheck class, which is created by
 * reflection and asked to check that item. Every row the check returns becomes one
 * cal_datacheckresult record holding the plan, task, check item, row id, a message built from the
 * item's listed fields, and one shared check time. All results are collected in memory and saved
 * in a single call at the end.
 */
package kd.fi.cal.formplugin.datacheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.datacheck.item.IDataCheck;

/**
 * desc: 巡检计划调度任务：按计划编码执行计划下各检查任务的检查项，记录检查结果（cal_datacheckresult）。
 */
public class DataCheckScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DataCheckScheduleTask.class);

    /**
     * An unknown plan number stops the run with a business exception before any task is loaded. A
     * plan with no tasks saves nothing and logs zero tasks and zero findings.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Object planNumber = params.get("number");
        DynamicObject plan = QueryServiceHelper.queryOne("cal_datacheckplan", "id", new QFilter("number", "=", planNumber).toArray());
        if (plan == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("巡检计划%s不存在。", "DataCheckScheduleTask_0", "fi-cal-formplugin"), planNumber));
        }
        long planId = plan.getLong("id");
        DynamicObject[] tasks = BusinessDataServiceHelper.load("cal_datachecktask", "id,entryentity.checkitem", new QFilter("plan", "=", planId).toArray());
        // One timestamp is taken before the loops and stamped on every result, so all results of
        // one run share a check time.
        Date checkTime = TimeServiceHelper.now();
        List<DynamicObject> results = new ArrayList<>(16);
        for (DynamicObject task : tasks) {
            for (DynamicObject entry : task.getDynamicObjectCollection("entryentity")) {
                DynamicObject checkItem = entry.getDynamicObject("checkitem");
                // Entries without a check item are skipped.
                if (checkItem == null) {
                    continue;
                }
                // A null field list gives no message parts. split drops trailing empty pieces, and
                // the isEmpty test below skips the inner ones left by doubled commas.
                String[] expMsgFields = checkItem.getString("expmsgfields") == null ? new String[0] : checkItem.getString("expmsgfields").split(",");
                for (DynamicObject row : newCheck(checkItem).check(checkItem)) {
                    StringBuilder msg = new StringBuilder();
                    // For fields "billno,qty" and a row with billno A and qty 5, the message is
                    // "billno:A;qty:5;". Fields the row does not have are left out.
                    for (String field : expMsgFields) {
                        if (!field.isEmpty() && row.containsProperty(field)) {
                            msg.append(field).append(':').append(row.get(field)).append(';');
                        }
                    }
                    DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cal_datacheckresult");
                    result.set("plan", planId);
                    result.set("task", task.getPkValue());
                    result.set("checkitem", checkItem.getPkValue());
                    result.set("bizbillid", row.getLong("id"));
                    result.set("exceptmsg", msg.toString());
                    result.set("checktime", checkTime);
                    results.add(result);
                }
            }
        }
        // Saving happens once, after all loops, so an exception from any check or plugin creation
        // leaves no result of this run saved.
        if (!results.isEmpty()) {
            SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        }
        logger.info("DataCheckScheduleTask: plan={}, tasks={}, findings={}", planNumber, tasks.length, results.size());
    }

    /**
     * Creates a new check instance on every call through the class's no-argument constructor. A
     * class that cannot be loaded or instantiated, or that is not an IDataCheck, becomes a
     * business exception naming the check item number, the plugin and the cause.
     */
    private IDataCheck newCheck(DynamicObject checkItem) {
        String plugin = checkItem.getString("plugin");
        try {
            return (IDataCheck) Class.forName(plugin).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("检查项%1$s的插件%2$s无法创建：%3$s", "DataCheckScheduleTask_1", "fi-cal-formplugin"),
                    checkItem.getString("number"), plugin, ex));
        }
    }
}
