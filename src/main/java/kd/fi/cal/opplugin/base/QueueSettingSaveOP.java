/*
 * On save, each existing queue setting is compared with its stored version. The shared option flag
 * isrefreshcostrecord is raised when the queue type, business plugin or filter tag changed, or
 * when the record is new. After the transaction, a set flag makes task division run for the cost
 * account and bill type of every saved entity. The flag is one value for the whole operation, so a
 * change in any one entity triggers division for all of them.
 */
package kd.fi.cal.opplugin.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.task.QueueSettingChangedHelper;

/**
 * 队列分工保存操作插件
 *
 */
public class QueueSettingSaveOP extends AbstractOperationServicePlugIn {
    private Log log = LogFactory.getLog(QueueSettingSaveOP.class);

    /**
     * enable is added because beginOperationTransaction reads it to skip disabled records.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billtype.id");
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("queuetype");
        e.getFieldKeys().add("bizplugin");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("filterstr_tag");
    }

    /**
     * Every data entity of the save is examined. Setting the flag here makes the post-transaction
     * handler redo task division.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // 已存在的队列分工，比较变更内容决定是否重新分工
            Object id = dataEntity.getPkValue();
            // Existence is checked by primary key; an id with no stored row counts as a new
            // record.
            if (QueryServiceHelper.exists("cal_queuesetting", id)) {
                // Only the three compared fields are loaded from the stored version.
                DynamicObject oldInfo = BusinessDataServiceHelper.loadSingle(id, "cal_queuesetting", "queuetype,bizplugin,filterstr_tag");
                // An enable value of "0" skips the comparison, so editing a disabled existing
                // setting sets no flag; saving a new disabled one still does.
                if (oldInfo == null || "0".equals(dataEntity.getString("enable"))) {
                    continue;
                }
                // 修改了队列类型
                if (!oldInfo.getString("queuetype").equals(dataEntity.getString("queuetype"))) {
                    getOption().setVariableValue("isrefreshcostrecord", "true");
                } else if (oldInfo.getDynamicObject("bizplugin") != null && dataEntity.getDynamicObject("bizplugin") == null) {
                    // 删除了业务插件
                    getOption().setVariableValue("isrefreshcostrecord", "true");
                } else if (oldInfo.getDynamicObject("bizplugin") != null && dataEntity.getDynamicObject("bizplugin") != null
                        && oldInfo.getDynamicObject("bizplugin").getLong("id") != dataEntity.getDynamicObject("bizplugin").getLong("id")) {
                    // 修改了业务插件
                    getOption().setVariableValue("isrefreshcostrecord", "true");
                } else if (oldInfo.getDynamicObject("bizplugin") == null && dataEntity.getDynamicObject("bizplugin") != null) {
                    // A business plugin was added where there was none.
                    getOption().setVariableValue("isrefreshcostrecord", "true");
                } else if (oldInfo.getString("filterstr_tag") == null && dataEntity.getString("filterstr_tag") != null) {
                    // 增加了其他筛选条件
                    getOption().setVariableValue("isrefreshcostrecord", "true");
                } else if (oldInfo.getString("filterstr_tag") != null && !oldInfo.getString("filterstr_tag").equals(dataEntity.getString("filterstr_tag"))) {
                    // Filter tag removed or altered: a non-null stored tag that differs from the
                    // new value, including a new null. When no branch matches, the flag keeps any
                    // value an earlier entity set.
                    getOption().setVariableValue("isrefreshcostrecord", "true");
                }
            } else {
                // 新保存单据，直接触发
                getOption().setVariableValue("isrefreshcostrecord", "true");
            }
        }
    }

    /**
     * Unlike the delete and enable/disable plugins, pairs are not deduplicated, so entities
     * sharing a cost account and bill type each trigger a separate call.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // The option flag set during the transaction is read here. Task division runs for each
        // entity's cost account and bill type.
        if (getOption().containsVariable("isrefreshcostrecord") && "true".equals(getOption().getVariableValue("isrefreshcostrecord"))) {
            // 触发重新分工
            for (DynamicObject dataEntity : e.getDataEntities()) {
                Long costAccount = dataEntity.getLong("costaccount.id");
                String billType = dataEntity.getString("billtype.id");
                QueueSettingChangedHelper.separateTask(costAccount, billType);
            }
        }
    }
}
