package kd.fi.cal.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间：成本账簿的当前期间记在启用了的 cal_sysctrlentity 分录上，期间本身是 bd_period
 */
public class PeriodHelper {

    private static final String PERIOD = "bd_period";

    /**
     * The current period of the cost account, or null when the account has not finished initialization.
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        return getCurrentPeriods(Collections.singleton(costAccountId)).get(costAccountId);
    }

    /**
     * Cost account id → current period; accounts without one are left out.
     */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        filter.and("entry.isenabled", "=", Boolean.TRUE);
        Map<Long, DynamicObject> periods = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount,entry.currentperiod", filter.toArray())) {
            long periodId = row.getLong("entry.currentperiod");
            if (periodId != 0L) {
                periods.put(row.getLong("entry.costaccount"), BusinessDataServiceHelper.loadSingle(periodId, PERIOD));
            }
        }
        return periods;
    }

    /**
     * The period whose begin and end dates hold the date.
     */
    public static DynamicObject getPeriodByDate(Date date, long costAccountId) {
        QFilter filter = new QFilter("begindate", "<=", date);
        filter.and("enddate", ">=", date);
        DynamicObject row = QueryServiceHelper.queryOne(PERIOD, "id", filter.toArray());
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.getLong("id"), PERIOD);
    }
}
