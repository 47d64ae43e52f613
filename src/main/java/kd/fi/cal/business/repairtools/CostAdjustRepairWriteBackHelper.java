/*
 * Repairs the isvoucher flag on cost adjustment bills from voucher tracking. getTrackers reads the
 * bills' tracking rows and checks which of their vouchers still exist in gl_voucher. It splits
 * them into bills that still have a voucher and stale tracking rows. The create repair sets
 * missing flags; the delete repair clears flags of bills with no live voucher and removes the
 * stale tracking rows.
 */
package kd.fi.cal.business.repairtools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本调整单凭证反写修复：按凭证跟踪（ai_daptracker）中仍存在的凭证，重新设置或清除调整单的凭证标识。
 */
public class CostAdjustRepairWriteBackHelper {

    /**
     * 成本调整单修复：生成凭证未反写。有现存凭证的调整单置为已生成凭证。
     *
     * @param costAdjustIds 成本调整单ID
     */
    public void repairSelCreateVoucher(Set<Object> costAdjustIds) {
        if (costAdjustIds == null || costAdjustIds.isEmpty()) {
            return;
        }
        Set<Long> billIdsWithVoucher = new HashSet<>(costAdjustIds.size());
        getTrackers(costAdjustIds, billIdsWithVoucher);
        List<DynamicObject> changed = new ArrayList<>(costAdjustIds.size());
        for (DynamicObject bill : loadBills(costAdjustIds)) {
            // Only bills whose flag actually changes are saved; bills with no tracking row, or
            // whose vouchers are all gone, are left as they are.
            if (billIdsWithVoucher.contains(bill.getLong("id")) && !bill.getBoolean("isvoucher")) {
                bill.set("isvoucher", Boolean.TRUE);
                changed.add(bill);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 成本调整单修复：删除凭证未反写。没有现存凭证的调整单清除凭证标识，并删除已不存在凭证的跟踪记录。
     *
     * @param costAdjustIds 成本调整单ID
     */
    public void repairSelDeleteVoucher(Set<Object> costAdjustIds) {
        if (costAdjustIds == null || costAdjustIds.isEmpty()) {
            return;
        }
        Set<Long> billIdsWithVoucher = new HashSet<>(costAdjustIds.size());
        List<Long> staleTrackerIds = getTrackers(costAdjustIds, billIdsWithVoucher);
        List<DynamicObject> changed = new ArrayList<>(costAdjustIds.size());
        for (DynamicObject bill : loadBills(costAdjustIds)) {
            // A bill with one live and one stale tracker keeps its flag, while the stale tracker
            // row is still deleted below.
            if (!billIdsWithVoucher.contains(bill.getLong("id")) && bill.getBoolean("isvoucher")) {
                bill.set("isvoucher", Boolean.FALSE);
                changed.add(bill);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        if (!staleTrackerIds.isEmpty()) {
            List<Object[]> params = new ArrayList<>(staleTrackerIds.size());
            for (Long trackerId : staleTrackerIds) {
                params.add(new Object[]{trackerId});
            }
            // Stale rows are deleted one id per batch entry with direct SQL on the ai route.
            DB.executeBatch(new DBRoute("ai"), "delete from t_ai_daptracker where fid = ?", params);
        }
    }

    /**
     * 读取调整单的凭证跟踪记录：凭证仍存在的调整单ID放入 billIdsWithVoucher，返回凭证已不存在的跟踪记录ID。
     */
    private List<Long> getTrackers(Set<Object> costAdjustIds, Set<Long> billIdsWithVoucher) {
        List<DynamicObject> trackers = QueryServiceHelper.query("ai_daptracker", "id,sourcebillid,voucherid",
                new QFilter("sourcebillid", "in", costAdjustIds).toArray());
        Set<Long> voucherIds = new HashSet<>(trackers.size());
        for (DynamicObject tracker : trackers) {
            voucherIds.add(tracker.getLong("voucherid"));
        }
        Set<Long> existVoucherIds = new HashSet<>(voucherIds.size());
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id",
                new QFilter("id", "in", voucherIds).toArray())) {
            existVoucherIds.add(voucher.getLong("id"));
        }
        List<Long> staleTrackerIds = new ArrayList<>(trackers.size());
        for (DynamicObject tracker : trackers) {
            // Example: bill 1 with tracker T1 on voucher 10, which exists, and T2 on voucher 11,
            // which does not, yields billIdsWithVoucher {1} and the returned list [T2].
            if (existVoucherIds.contains(tracker.getLong("voucherid"))) {
                billIdsWithVoucher.add(tracker.getLong("sourcebillid"));
            } else {
                staleTrackerIds.add(tracker.getLong("id"));
            }
        }
        return staleTrackerIds;
    }

    private DynamicObject[] loadBills(Set<Object> costAdjustIds) {
        // Only id and isvoucher are loaded, which is all either repair reads or sets.
        return BusinessDataServiceHelper.load("cal_costadjustbill", "id,isvoucher",
                new QFilter("id", "in", costAdjustIds).toArray());
    }
}
