/*
 * Builds, for a fixed set of vouchers, the cost records each voucher is linked to. It reads
 * voucher-to-record link rows from cal_voucher, then the id and billno of the linked records from
 * cal_costrecord, and groups the records by voucher. Both id sets are fixed at construction, and
 * every call to getVoucherRecordColMap runs both queries again, so callers keep the returned map
 * rather than calling repeatedly.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 删除凭证校验辅助：凭证与核算成本记录的对应关系（来自 cal_voucher）。
 */
public class DeleteVoucherValidHelper {

    /**
     * 限定的核算成本记录，为空时取凭证关联的全部成本记录
     */
    private final Set<Long> costRecordIds;

    /**
     * Vouchers to look up; the link query is limited to these ids, so every link row found belongs
     * to a key already seeded in the result.
     */
    private final Set<Long> voucherIds;

    public DeleteVoucherValidHelper(Set<Long> costRecordIds, Set<Long> voucherIds) {
        this.costRecordIds = costRecordIds;
        this.voucherIds = voucherIds;
    }

    /**
     * 凭证ID -> 关联的核算成本记录（id、billno）；每个凭证都有一项，没有关联记录时为空集合。
     */
    public Map<Long, DynamicObjectCollection> getVoucherRecordColMap() {
        Map<Long, DynamicObjectCollection> voucherRecordColMap = new HashMap<>(voucherIds.size());
        for (Long voucherId : voucherIds) {
            voucherRecordColMap.put(voucherId, new DynamicObjectCollection());
        }
        if (voucherIds.isEmpty()) {
            return voucherRecordColMap;
        }
        QFilter filter = new QFilter("voucherid", "in", voucherIds);
        // A null restriction means no filter on cost record, while any non-null set, even an empty
        // one, is passed into the in clause.
        if (costRecordIds != null) {
            filter.and("costrecordid", "in", costRecordIds);
        }
        DynamicObjectCollection relations = QueryServiceHelper.query("cal_voucher", "voucherid,costrecordid", filter.toArray());
        Set<Long> recordIds = new HashSet<>(relations.size());
        for (DynamicObject relation : relations) {
            recordIds.add(relation.getLong("costrecordid"));
        }
        Map<Long, DynamicObject> recordMap = new HashMap<>(recordIds.size());
        for (DynamicObject record : QueryServiceHelper.query("cal_costrecord", "id,billno",
                new QFilter("id", "in", recordIds).toArray())) {
            recordMap.put(record.getLong("id"), record);
        }
        // Tracks which records each voucher already received, so a link row repeated in
        // cal_voucher adds its record once; for example two rows (voucher 7, record 3) give
        // voucher 7 a single record 3.
        Map<Long, Set<Long>> addedRecordIds = new HashMap<>(voucherIds.size());
        for (DynamicObject relation : relations) {
            long voucherId = relation.getLong("voucherid");
            long recordId = relation.getLong("costrecordid");
            DynamicObject record = recordMap.get(recordId);
            // Links whose record was not returned by the cal_costrecord query are skipped.
            if (record != null && addedRecordIds.computeIfAbsent(voucherId, k -> new HashSet<>(16)).add(recordId)) {
                voucherRecordColMap.get(voucherId).add(record);
            }
        }
        return voucherRecordColMap;
    }
}
