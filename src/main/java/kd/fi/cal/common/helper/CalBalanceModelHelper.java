package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 余额表模型帮助类
 */
public class CalBalanceModelHelper {

    /**
     * 启用或禁用余额更新规则
     * @param action "enable" 启用，"disable" 禁用
     * @param pks 余额更新规则id
     */
    public static void updateBalRuleStatus(String action, List<String> pks) {
        List<Long> ids = new ArrayList<>(pks.size());
        for (String pk : pks) {
            ids.add(Long.valueOf(pk));
        }
        DynamicObject[] rules = BusinessDataServiceHelper.load("cal_balupdaterule", "id,enable",
                new QFilter[]{new QFilter("id", "in", ids)});
        if (rules.length == 0) {
            return;
        }
        String enable = "enable".equals(action) ? "1" : "0";
        for (DynamicObject rule : rules) {
            rule.set("enable", enable);
        }
        SaveServiceHelper.save(rules);
    }
}
