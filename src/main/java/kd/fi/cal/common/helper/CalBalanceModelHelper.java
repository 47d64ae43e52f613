/*
 * Answers balance-model questions for cost accounting: the fixed balance dimensions, every
 * basedata or text field of cal_bal, and whether t_cal_bal is registered in bal_balanceinfo. It
 * also switches the enable flag on balance update rules. The methods share no state and can be
 * called in any order. Each metadata or database lookup is repeated on every call.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 余额表模型帮助类：新余额表（cal_bal / t_cal_bal）或旧余额表（cal_balance），以及余额维度
 */
public class CalBalanceModelHelper {

    /** 余额维度：成本账簿、核算范围及分录上的存货维度 */
    private static final String[] DIM_FIELDS = {"costaccount", "calrange", "material", "storageorgunit",
            "warehouse", "location", "lot", "ownertype", "owner"};

    /**
     * 余额维度字段标识，每次返回新的可修改集合
     */
    public static Set<String> getDimField() {
        // A LinkedHashSet keeps the array order, so callers see costaccount first and owner last.
        // Changes to the returned set never reach DIM_FIELDS.
        return new LinkedHashSet<>(Arrays.asList(DIM_FIELDS));
    }

    /**
     * 余额表（cal_bal）的全部维度字段：基础资料和文本字段的标识
     */
    public static Set<String> getAllDimField() {
        Set<String> dimFields = new HashSet<>(16);
        for (Map.Entry<String, IDataEntityProperty> field : EntityMetadataCache.getDataEntityType("cal_bal").getAllFields().entrySet()) {
            // Only basedata and text properties count as dimensions; a field of any other property
            // type is skipped.
            if (field.getValue() instanceof BasedataProp || field.getValue() instanceof TextProp) {
                dimFields.add(field.getKey());
            }
        }
        return dimFields;
    }

    /**
     * 启用或禁用余额更新规则
     * @param action "enable" 启用，"disable" 禁用
     * @param pks 余额更新规则id
     */
    public static void updateBalRuleStatus(String action, List<String> pks) {
        // Each id string must parse as a long; a non-numeric one throws NumberFormatException
        // before anything is loaded.
        List<Long> ids = new ArrayList<>(pks.size());
        for (String pk : pks) {
            ids.add(Long.valueOf(pk));
        }
        DynamicObject[] rules = BusinessDataServiceHelper.load("cal_balupdaterule", "id,enable",
                new QFilter[]{new QFilter("id", "in", ids)});
        // An empty pks list or ids that match no rule mean nothing is saved.
        if (rules.length == 0) {
            return;
        }
        // Any action other than exactly "enable", including null or "Enable", disables the rules.
        String enable = "enable".equals(action) ? "1" : "0";
        for (DynamicObject rule : rules) {
            rule.set("enable", enable);
        }
        SaveServiceHelper.save(rules);
    }

    /** 新余额表 */
    private static final String NEW_BALANCE_TABLE = "t_cal_bal";

    /**
     * 新余额模型：新余额表已登记到余额框架
     */
    public static boolean isNewBalance() {
        // True only when a bal_balanceinfo row has tablename t_cal_bal.
        return QueryServiceHelper.exists("bal_balanceinfo",
                new QFilter[]{new QFilter("tablename", "=", NEW_BALANCE_TABLE)});
    }
}
