/*
 * Account checks run before generating related-party cost: which ledgers have no current period,
 * id-to-name rows for cost accounts, and localized messages for the uninitialized, unclosed and
 * closed cases, each taking the account name as its format argument.
 */
package kd.fi.cal.business.groupacct;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 关联方成本生成前的账簿检查。
 */
public class GroupAcctGenChecker {

    /**
     * 返回未结束初始化（没有当前期间）的账簿。
     */
    public Set<Long> checkIsInit(Set<Long> mainAcctIds) {
        // Works on a copy so the caller's set is left unchanged; every id without an entry in the
        // current-period map is returned.
        Set<Long> unInitIds = new HashSet<>(mainAcctIds);
        unInitIds.removeAll(PeriodHelper.getCurrentPeriods(mainAcctIds).keySet());
        return unInitIds;
    }

    public Map<Long, DynamicObject> getCostAcctIdDycMap(Set<Long> acctIds) {
        Map<Long, DynamicObject> acctMap = new HashMap<>(16);
        // Ids that match no cost account are absent from the returned map.
        for (DynamicObject acct : QueryServiceHelper.query("cal_bd_costaccount", "id,name",
                new QFilter("id", "in", acctIds).toArray())) {
            acctMap.put(acct.getLong("id"), acct);
        }
        return acctMap;
    }

    public String getUnInitMsg(String acctName) {
        return String.format(ResManager.loadKDString("成本账簿“%1$s”未结束初始化。", "GroupAcctGenChecker_0", "fi-cal-business"), acctName);
    }

    public String getUnSettleMsg(String acctName) {
        return String.format(ResManager.loadKDString("法人成本账簿“%1$s”记账日期所在期间未结账，不能生成关联方成本。", "GroupAcctGenChecker_1", "fi-cal-business"), acctName);
    }

    public String getSettleMsg(String acctName) {
        return String.format(ResManager.loadKDString("集团成本账簿“%1$s”记账日期所在期间已结账，不能生成关联方成本。", "GroupAcctGenChecker_2", "fi-cal-business"), acctName);
    }
}
