/*
 * Ends sub-element synchronization once the operation's transaction finishes. It refuses to run
 * unless the new balance model is active. When the sync check parameter is on, it also requires
 * the "calelementupdate_isend" marker in the "cal" app cache. It then flags every unsynced
 * t_cad_subelement row as synced and passes the calculation orgs of cost-element cost accounts to
 * the stop-sync setting helper. Last, it clears the cache keys, including "lock_calelementupdate",
 * which CalSubElementUpdateOp checks before it dispatches another update job.
 */
package kd.fi.cal.opplugin.bill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;

/**
 * 余额为新余额模式时才允许结束子要素同步
 */
public class CalSubElementEnd4NewBalOp extends AbstractOperationServicePlugIn {


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (!isNewBalance) {
            throw new KDBizException(ResManager.loadKDString("非新余额模式，不允许操作。", "CalSubElementEnd4NewBalOp_0", "fi-cal-opplugin", new Object[0]));
        }

        // The flag decides two things: whether the end marker must be present now, and whether
        // that marker is removed at the end.
        Boolean isCalelementupdate = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.SYNC_SUBELEMENT_CHECKFLAG);
        IAppCache appCache = AppCache.get("cal");
        if (isCalelementupdate) {
            String isUpdateEnd = appCache.get("calelementupdate_isend", String.class);
            if (isUpdateEnd == null) {
                throw new KDBizException(ResManager.loadKDString("反写子要素已完成或者同步子要素还未完成。", "CalSubElementEnd4NewBalOp_1", "fi-cal-opplugin", new Object[0]));
            }
        }

        // The update runs under its own new transaction handle, which the finally block closes
        // even when the SQL throws.
        TXHandle tx = TX.requiresNew();
        try{
            StringBuilder updateSql = new StringBuilder();
            // Only rows still at '0' are touched, so rows already at '1' are left as they are and
            // a repeat run changes nothing more.
            updateSql.append("update t_cad_subelement set fsyncflag = '1' where fsyncflag = '0'");
            DB.execute(new DBRoute("sys"),updateSql.toString());
        }finally {
            if (tx != null) {
                tx.close();
            }
        }

        // Selects cost accounts whose calculation policy has calbycostelement set to "1".
        QFilter q = new QFilter("calpolicy.calbycostelement", "=", "1");
        // A set, so an org shared by several cost accounts is passed to the helper once.
        Set<Long> calOrgIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "calorg", q.toArray(), null)) {
            for (Row row : dataSet) {
                calOrgIds.add(row.getLong("calorg"));
            }
        }
        // The helper is not called when no cost account qualifies.
        if(!calOrgIds.isEmpty()){
            new StopSyncSettingModifyHelper().modifySetting(calOrgIds, null, null, null, new HashSet<>(), false, TimeServiceHelper.now());
        }
        if (isCalelementupdate) {
            appCache.remove("calelementupdate_isend");
        }
        // The lock is removed in every run that gets this far, so a new update can then be
        // submitted.
        appCache.remove("lock_calelementupdate");
    }
}
