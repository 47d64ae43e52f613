package kd.fi.cal.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 余额模型：新余额表（cal_bal / t_cal_bal）或旧余额表（cal_balance），以及余额维度
 */
public class CalBalanceModelHelper {

    /** 参数：启用新余额表 */
    private static final String NEW_BALANCE = "cal_newbalance";

    /** 余额维度：成本账簿、核算范围及分录上的存货维度 */
    private static final String[] DIM_FIELDS = {"costaccount", "calrange", "material", "storageorgunit",
            "warehouse", "location", "lot", "ownertype", "owner"};

    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(NEW_BALANCE);
    }

    /**
     * 余额维度字段标识，每次返回新的可修改集合
     */
    public static Set<String> getDimField() {
        return new LinkedHashSet<>(Arrays.asList(DIM_FIELDS));
    }
}
