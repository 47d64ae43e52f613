/*
 * Groups the not-yet-grouped entries of the given standard-cost difference bills by cost account,
 * org, create type and book day. Each key becomes one new group bill, with one row per grouped
 * entry. Group bills are saved first; then each row's group bill id is copied back to its source
 * entry through a map from group row to entry, and the difference bills are saved last. Entries
 * that already carry a group id are skipped.
 */
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 差异单分组服务：把已审核的标准成本差异单按成本账簿、核算组织、创建类型和记账日期分组，生成集团差异单（cal_groupdiffbill），
 * 分录记录差异单及其分录，差异单分录回写所属的差异单分组（groupdiffbillid）。已分组的分录不再分组。
 */
public class CalGroupDiffBillServiceImpl {

    private static final String DIFF_BILL = "cal_stdcostdiffbill";
    private static final String GROUP_DIFF_BILL = "cal_groupdiffbill";

    /**
     * @param params "diffbillid" -> 标准成本差异单id
     */
    public void createDiffGroupBill(Map<String, Set<Long>> params) {
        Set<Long> diffBillIds = params.get("diffbillid");
        // A missing or empty id set returns before any load or save.
        if (diffBillIds == null || diffBillIds.isEmpty()) {
            return;
        }
        DynamicObject[] diffBills = BusinessDataServiceHelper.load(DIFF_BILL,
                "id,billno,costaccount,calorg,createtype,bookdate,entryentity.material,entryentity.adjustamt,entryentity.groupdiffbillid",
                new QFilter[] {new QFilter("id", "in", diffBillIds)});
        // LinkedHashMap keeps the groups in the order their first entry is met, which is also the
        // save order.
        Map<String, DynamicObject> groupBillMap = new LinkedHashMap<>(16);
        // 集团差异单分录 -> 差异单分录
        Map<DynamicObject, DynamicObject> groupRowDiffEntryMap = new LinkedHashMap<>(16);
        for (DynamicObject diffBill : diffBills) {
            // Book dates are cut to the start of the day. Two bills of account 10 and org 20 with
            // the same create type, dated at different times of one day, share one key and one
            // group bill.
            String key = diffBill.getLong("costaccount_id") + "|" + diffBill.getLong("calorg_id") + "|"
                    + diffBill.getString("createtype") + "|" + DateUtils.getDayStartTime(diffBill.getDate("bookdate")).getTime();
            for (DynamicObject entry : diffBill.getDynamicObjectCollection("entryentity")) {
                if (entry.getLong("groupdiffbillid") != 0L) {
                    continue;
                }
                // A group bill is created only when the first ungrouped entry of its key appears,
                // so bills whose entries are all linked add no empty group bill. Its header copies
                // the bill that created it, including the billno "G-" plus that bill's number.
                DynamicObject groupBill = groupBillMap.computeIfAbsent(key, k -> newGroupBill(diffBill));
                DynamicObject groupRow = groupBill.getDynamicObjectCollection("entryentity").addNew();
                groupRow.set("diffbillid", diffBill.getLong("id"));
                groupRow.set("diffbillentryid", entry.getLong("id"));
                groupRow.set("material_id", entry.getLong("material_id"));
                groupRow.set("adjustamt", entry.getBigDecimal("adjustamt"));
                groupRowDiffEntryMap.put(groupRow, entry);
            }
        }
        // With nothing ungrouped, nothing is saved, including the difference bills.
        if (groupBillMap.isEmpty()) {
            return;
        }
        List<DynamicObject> groupBills = new ArrayList<>(groupBillMap.values());
        SaveServiceHelper.save(groupBills.toArray(new DynamicObject[0]));
        for (DynamicObject groupBill : groupBills) {
            for (DynamicObject groupRow : groupBill.getDynamicObjectCollection("entryentity")) {
                // The id is read after the group bills were saved, so each entry receives the id
                // its group bill holds after the save.
                groupRowDiffEntryMap.get(groupRow).set("groupdiffbillid", groupBill.getLong("id"));
            }
        }
        SaveServiceHelper.save(diffBills);
    }

    private static DynamicObject newGroupBill(DynamicObject diffBill) {
        DynamicObject groupBill = BusinessDataServiceHelper.newDynamicObject(GROUP_DIFF_BILL);
        groupBill.set("billno", "G-" + diffBill.getString("billno"));
        groupBill.set("costaccount_id", diffBill.getLong("costaccount_id"));
        groupBill.set("calorg_id", diffBill.getLong("calorg_id"));
        groupBill.set("createtype", diffBill.getString("createtype"));
        groupBill.set("bookdate", DateUtils.getDayStartTime(diffBill.getDate("bookdate")));
        return groupBill;
    }
}
