/*
 * After queue settings are enabled or disabled, task division runs once for each distinct
 * combination of cost account id and bill type id among the affected records. The prepared field
 * list makes those ids available on the entities passed to the after-transaction event.
 */
package kd.fi.cal.opplugin.base;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.task.QueueSettingChangedHelper;

/**
 * 队列分工启用禁用，操作插件
 *
 */
public class QueueSettingEnableDisableOP extends AbstractOperationServicePlugIn {
    private Log log = LogFactory.getLog(QueueSettingEnableDisableOP.class);

    /**
     * Same field list as the delete plugin; of these, only billtype.id and costaccount.id are read
     * here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billtype.id");
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("queuetype");
        e.getFieldKeys().add("bizplugin");
        e.getFieldKeys().add("filterstr_tag");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // Runs after the transaction; a null or empty batch triggers nothing.
        if (dataEntitys != null && dataEntitys.length > 0) {
            // 成本账簿与单据类型的组合可能重复，避免重复分工
            Set<String> set = new HashSet<>(dataEntitys.length);
            for (DynamicObject dy : dataEntitys) {
                Long costAccount = dy.getLong("costaccount.id");
                String billType = dy.getString("billtype.id");
                // Example key: 100 and "200" give "100#200"; a repeated key makes set.add return
                // false, and the call is skipped.
                String ukey = costAccount + "#" + billType;
                if (set.add(ukey)) {
                    // 进行任务分工
                    QueueSettingChangedHelper.separateTask(dy.getLong("costaccount.id"), dy.getString("billtype.id"));
                }
            }
        }
    }
}
