package kd.fi.cal.business.fallprice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Write-back of write-down provision bills: a provision line that carries an earlier provision line
 * forward names it in sourceentryid; the earlier line gets the period of the carrying bill as its
 * estimate end period (entry field preendperiod).
 */
public class FallPriceHelper {

    private static final DBRoute CAL_ROUTE = new DBRoute("cal");

    private static final String WRITE_BACK_SQL = "update t_cal_price_provbillentry set fpreendperiodid = ? where fentryid = ?";

    private static final String CLEAR_SQL = "update t_cal_price_provbillentry set fpreendperiodid = 0 where fentryid = ? and fpreendperiodid = ?";

    /**
     * Writes each bill's period onto the source lines of its entries as their estimate end period.
     */
    public static void writeBackPreEndPeriod(DynamicObject[] bills) {
        List<Object[]> params = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            long periodId = bill.getLong("periodid_id");
            if (periodId == 0L) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                long sourceEntryId = entry.getLong("sourceentryid");
                if (sourceEntryId != 0L) {
                    params.add(new Object[]{periodId, sourceEntryId});
                }
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(CAL_ROUTE, WRITE_BACK_SQL, params);
        }
    }

    /**
     * When entries are deleted: the stored lines of the bills that are no longer in the bills give back
     * the estimate end period they wrote onto their source lines.
     */
    public static void writeBackPreEndPeriodDelEntry(DynamicObject[] bills) {
        //<单据ID，单据现有分录ID>
        Map<Long, Set<Long>> billEntryIdsMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            if (bill.getLong("id") == 0L) {
                continue;
            }
            Set<Long> entryIds = new HashSet<>(16);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                entryIds.add(entry.getLong("id"));
            }
            billEntryIdsMap.put(bill.getLong("id"), entryIds);
        }
        if (billEntryIdsMap.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_price_provbill", "id,periodid,entry.id as entryid,entry.sourceentryid as sourceentryid",
                new QFilter[]{new QFilter("id", "in", billEntryIdsMap.keySet())})) {
            long sourceEntryId = row.getLong("sourceentryid");
            if (sourceEntryId != 0L && !billEntryIdsMap.get(row.getLong("id")).contains(row.getLong("entryid"))) {
                params.add(new Object[]{sourceEntryId, row.getLong("periodid")});
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(CAL_ROUTE, CLEAR_SQL, params);
        }
    }
}
