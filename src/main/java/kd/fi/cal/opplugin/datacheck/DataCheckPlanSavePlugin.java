/*
 * Keeps a scheduler schedule, and for new plans a scheduler job, in step with the data check plan
 * being saved. For a plan already in the database, it reloads the linked schedule, copies the
 * plan's timing fields onto it and saves it. For a new plan, it first creates a job that runs the
 * check task with the plan number as its parameter. It then creates a schedule that points at the
 * job and writes both ids back onto the plan before the plan is stored. Each save runs through the
 * platform save operation in a new transaction, and a failed save throws, which stops the plan
 * save.
 */
package kd.fi.cal.opplugin.datacheck;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * desc: 巡检计划保存插件
 */
public class DataCheckPlanSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * Field keys for months, days of the month (31) and weekdays. refreshScheduleDynamicObject
     * copies them one to one, so both entities must define every key.
     */
    private static final String[] CKMONTH = new String[]{"ckjan", "ckfeb", "ckmar", "ckapr", "ckmay", "ckjun", "ckjul", "ckaug", "cksep", "ckoct", "cknov", "ckdec"};
    private static final String[] CKDATE = new String[]{"ckone", "cktwo", "ckthree", "ckfour", "ckfive", "cksix", "ckseven", "ckeight", "cknine", "ckten", "ckeleven", "cktwelve", "ckthirteen", "ckfourteen", "ckfifteen", "cksixteen", "ckseventeen", "ckeighteen", "cknineteen", "cktwenty", "cktwentyone", "cktwentytwo", "cktwentythree", "cktwentyfour", "cktwentyfive", "cktwentysix", "cktwentyseven", "cktwentyeight", "cktwentynine", "ckthirty", "ckthirtyone"};
    private static final String[] CKDAY = new String[]{"cksun", "ckmon", "cktues", "ckwed", "ckthur", "ckfri", "cksat"};
    private static final String SCHEDULE_TASK_DEFINEID = "0N9J669IQ+R4";
    private static final String SCHEDULE_TASK_CLASSNAME = "kd.fi.cal.formplugin.datacheck.DataCheckScheduleTask";

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first entity of the batch is handled, so a save is expected to carry one plan.
        DynamicObject plan = e.getDataEntities()[0];
        DynamicObject schedulePlan = null;
        // A plan loaded from the database already has a linked schedule, so only that schedule is
        // refreshed; its job is left as it is.
        if (plan.getDataEntityState().getFromDatabase()) {
            Object scheduleId = plan.getDynamicObject("schedule").getPkValue();
            schedulePlan = BusinessDataServiceHelper.loadSingle(scheduleId, "sch_schedule");
            this.refreshScheduleDynamicObject(schedulePlan, plan);
            // The schedule save runs in a new transaction opened apart from the plan's own.
            TXHandle handler = TX.beginNew();
            Throwable primaryError = null;

            try {
                this.doSaveOp(schedulePlan, "sch_schedule");
            } catch (Throwable ex) {
                primaryError = ex;
                // The error is recorded before rethrowing, so a failure while closing is attached
                // as suppressed and does not hide it.
                throw ex;
            } finally {
                if (handler != null) {
                    if (primaryError != null) {
                        try {
                            handler.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        handler.close();
                    }
                }

            }
        } else {
            TXHandle handler = TX.beginNew();
            Throwable primaryError = null;

            Object jobID;
            Object schduleID;
            try {
                // The job is saved first because the schedule must hold the job's id.
                DynamicObject shceduleJob = this.createNewScheduleJob(plan);
                jobID = this.doSaveOp(shceduleJob, "sch_job");
                schedulePlan = BusinessDataServiceHelper.newDynamicObject("sch_schedule");
                this.refreshScheduleDynamicObject(schedulePlan, plan);
                schedulePlan.set("job", jobID);
                schduleID = this.doSaveOp(schedulePlan, "sch_schedule");
            } catch (Throwable ex) {
                primaryError = ex;
                // Marking rollback undoes a job that was already saved if the schedule save then
                // fails.
                handler.markRollback();
                throw ex;
            } finally {
                if (handler != null) {
                    if (primaryError != null) {
                        try {
                            handler.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        handler.close();
                    }
                }

            }

            // The ids are set only after the inner transaction has closed without error; the
            // plan's own save then stores the links.
            plan.set("schedule", schduleID);
            plan.set("job", jobID);
        }
    }

    /**
     * Runs the standard "save" operation on one object. On failure it throws a business exception
     * that wraps only the first error message; on success it returns the first saved primary key.
     */
    private Object doSaveOp(DynamicObject obj, String objType) {
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", objType, new DynamicObject[]{obj}, null);
        if (!saveResult.isSuccess()) {
            String message = saveResult.getAllErrorOrValidateInfo().get(0).getMessage();
            String content = String.format(ResManager.loadKDString("巡检计划保存失败：%1$s。", "DataCheckPlanSavePlugin_1", "fi-cal-opplugin", new Object[0]), message);
            throw new KDBizException(content);
        } else {
            return saveResult.getSuccessPkIds().get(0);
        }
    }

    private void refreshScheduleDynamicObject(DynamicObject schedulePlan, DynamicObject plan) {
        for (String month : CKMONTH) {
            schedulePlan.set(month, plan.get(month));
        }

        for (String date : CKDATE) {
            schedulePlan.set(date, plan.get(date));
        }

        for (String day : CKDAY) {
            schedulePlan.set(day, plan.get(day));
        }

        schedulePlan.set("txtdesc", plan.get("txtdesc"));
        schedulePlan.set("repeatmode", plan.get("repeatmode"));
        schedulePlan.set("cyclenum", plan.get("cyclenum"));
        schedulePlan.set("combdorw", plan.get("combdorw"));
        schedulePlan.set("comno", plan.get("comno"));
        schedulePlan.set("comweek", plan.get("comweek"));
        schedulePlan.set("number", plan.get("number"));
        schedulePlan.set("name", plan.get("name"));
        schedulePlan.set("starttime", plan.get("starttime"));
        schedulePlan.set("endtime", plan.get("endtime"));
        schedulePlan.set("plan", plan.get("plan"));
        // Status is set to '1' on every refresh, whatever value the schedule held before.
        schedulePlan.set("status", '1');
    }

    /**
     * Builds an unsaved job that runs concurrently as the current user. The plan number is passed
     * twice, once as a parameter entry row and once as the JSON params string: number PLAN01 gives
     * {"number":"PLAN01"}.
     */
    private DynamicObject createNewScheduleJob(DynamicObject plan) {
        DynamicObject shceduleJob = BusinessDataServiceHelper.newDynamicObject("sch_job");
        shceduleJob.set("number", plan.get("number"));
        shceduleJob.set("name", plan.get("name"));
        shceduleJob.set("jobtype", "BIZ");
        shceduleJob.set("taskclassname", "0N9J669IQ+R4");
        shceduleJob.set("classname", "kd.fi.cal.formplugin.datacheck.DataCheckScheduleTask");
        shceduleJob.set("runbyuser", RequestContext.get().getUserId());
        shceduleJob.set("status", '1');
        shceduleJob.set("runconcurrent", true);
        DynamicObject paramEntry = shceduleJob.getDynamicObjectCollection("entryentity").addNew();
        paramEntry.set("paramname", "number");
        paramEntry.set("paramvalue", plan.getString("number"));
        Map<String, String> params = new HashMap<>();
        params.put("number", plan.getString("number"));
        String paramStr = JSON.toJSONString(params);
        shceduleJob.set("params", paramStr);
        return shceduleJob;
    }
}
