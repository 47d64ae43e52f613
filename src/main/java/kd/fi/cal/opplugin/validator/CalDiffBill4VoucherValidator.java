/*
 * Refuses unaudit of difference bills that already have a voucher, either on the bill itself or on
 * a difference-bill group that one of its entries points to. A first pass flags bills whose
 * isvoucher flag is set. For the other bills it builds a map from each group id to the bills that
 * reference it. One query on ai_daptracker then finds which of those group ids appear as a source
 * bill, and each bill mapped to such a group gets the group message.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 差异单凭证校验（反审核）：差异单已生成凭证，或差异单所属的差异单分组（集团差异单）已生成凭证（凭证跟踪 ai_daptracker），
 * 都不允许反审核，因为反审核会删除差异单分组。
 */
public class CalDiffBill4VoucherValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 差异单分组 -> 引用它的差异单
        Map<Long, Set<ExtendedDataEntity>> groupBillsMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A bill with its own voucher gets only the first message. The continue keeps it out
            // of the group map, so it is not reported a second time through its groups.
            if (bill.getBoolean("isvoucher")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("差异单已生成凭证，不允许反审核，请先删除凭证。",
                        "CalDiffBill4VoucherValidator_0", "fi-cal-opplugin", new Object[0]));
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                long groupDiffBillId = entry.getLong("groupdiffbillid");
                // Zero means the entry has no group. Because the value is a set, a bill with
                // several entries in the same group is stored once.
                if (groupDiffBillId != 0L) {
                    groupBillsMap.computeIfAbsent(groupDiffBillId, k -> new HashSet<>(4)).add(dataEntity);
                }
            }
        }
        // No bill references a group, so the tracker query is not needed.
        if (groupBillsMap.isEmpty()) {
            return;
        }
        // Using a set means a bill reached through several tracked groups, or a group with several
        // tracker rows, gets the error once.
        Set<ExtendedDataEntity> refused = new HashSet<>(16);
        for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "sourcebillid",
                new QFilter[] {new QFilter("sourcebillid", "in", groupBillsMap.keySet())})) {
            // The filter limits sourcebillid to keys of the map, so get finds a set for each
            // returned row.
            refused.addAll(groupBillsMap.get(tracker.getLong("sourcebillid")));
        }
        for (ExtendedDataEntity dataEntity : refused) {
            addErrorMessage(dataEntity, ResManager.loadKDString("差异单所属的差异单分组已生成凭证，不允许反审核，请先删除差异单分组的凭证。",
                    "CalDiffBill4VoucherValidator_1", "fi-cal-opplugin", new Object[0]));
        }
    }
}
