/*
 * Dispatches a background job that updates inventory costing data for newly added sub-elements
 * when the operation's transaction ends. It first skips or rejects the request based on database
 * parameters and on the "lock_calelementupdate" key in the "cal" app cache. This class only reads
 * that lock; CalSubElementEnd4NewBalOp removes it.
 */
package kd.fi.cal.opplugin.bill;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 *
 * 子要素更新 结束事务提交任务
 */
public class CalSubElementUpdateOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        // Dispatch is skipped only when sub-elements are disabled and balance compression is on.
        // For example, enable=false with compress=true returns here, while enable=false with
        // compress=false still dispatches.
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        boolean enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_SUBELEMENT_OPENABLE);
        if(!enable && balCompress){
            return;
        }
        // 上一次更新未结束时不允许再次提交任务
        IAppCache appCache = AppCache.get("cal");
        String lockKey="lock_calelementupdate";
        String isUpdate = appCache.get(lockKey, String.class);
        // The error text depends on the balance model: under the new model it also says that
        // balances may not have been recalculated yet.
        if(isUpdate!=null){
            boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
            if (isNewBalance) {
                throw new KDBizException(ResManager.loadKDString("上一次更新还未结束或者余额还未重算。", "CalSubElementUpdateOp_0", "fi-cal-opplugin", new Object[0]));
            }
            throw new KDBizException(ResManager.loadKDString("上一次更新还未结束。","CalSubElementUpdateOp_1","fi-cal-opplugin",new Object[0]));
        }

        JobInfo job = new JobInfo();
        String content= ResManager.loadKDString("新增子要素更新存货核算数据","CalSubElementUpdateOp_2","fi-cal-opplugin",new Object[0]);
        job.setName(content);
        // The task definition id and the task class name together select the scheduled task that
        // runs.
        job.setTaskDefineId("2TEF54P37QZY");
        // The job type comes from the task-type parameter, upper-cased before lookup.
        job.setJobType(JobType.getJobType((CalDbParamServiceHelper.getString (CalDbParamConstant.CAL_TASK_TYPE,null).toUpperCase())));
        // The job carries an empty parameter map.
        job.setParams(new HashMap<>(8));
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.business.task.CalSubElementUpdateTask");
        job.setRunByLang(Lang.get());
        JobClient.dispatch(job);
    }
}
