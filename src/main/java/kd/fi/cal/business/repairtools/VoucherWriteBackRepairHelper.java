/*
 * Repairs the voucher fields on cost records for five voucher types, each mapped to a flag, number
 * and id field. The create repair reads the records' cal_voucher relations, keeps those whose
 * voucher still exists, and writes flag, number and id onto the record. The delete repair finds
 * the given vouchers that no longer exist, clears the matching fields on records still pointing at
 * them, and deletes their relations. Both paths load records through loadCostRecords.
 */
package kd.fi.cal.business.repairtools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核算成本记录凭证反写修复：按现存凭证重新设置或清除成本记录上的凭证标识、凭证号和凭证ID。
 */
public class VoucherWriteBackRepairHelper {

    /**
     * 凭证类型 -> {是否生成凭证标识, 凭证号, 凭证ID}
     */
    private static final Map<String, String[]> VOUCHER_TYPE_FIELDS = new HashMap<>(8);

    static {
        // 正式凭证
        VOUCHER_TYPE_FIELDS.put("A", new String[]{"isfivoucher", "fivouchernum", "fivoucherid"});
        // 暂估凭证
        VOUCHER_TYPE_FIELDS.put("B", new String[]{"istempvoucher", "tempvouchernum", "tempvoucherid"});
        // 冲回凭证
        VOUCHER_TYPE_FIELDS.put("C", new String[]{"isdischargevoucher", "dischargevouchernum", "dischargevoucherid"});
        // 结转凭证
        VOUCHER_TYPE_FIELDS.put("D", new String[]{"iscostcarryover", "carryovervouchernum", "carryovervoucherid"});
        // 费用凭证
        VOUCHER_TYPE_FIELDS.put("E", new String[]{"isfeevoucher", "feevouchernum", "feevoucherid"});
    }

    /**
     * 批量修复未生成凭证反写信息：凭证关系（cal_voucher）中仍存在的凭证，反写到成本记录。
     *
     * @param costRecordIds 核算成本记录ID
     */
    public void repairSelCreateVoucher(Set<Object> costRecordIds) {
        if (costRecordIds == null || costRecordIds.isEmpty()) {
            return;
        }
        List<DynamicObject> relations = QueryServiceHelper.query("cal_voucher", "voucherid,costrecordid,vouchertype",
                new QFilter("costrecordid", "in", costRecordIds).toArray());
        Set<Long> voucherIds = new HashSet<>(relations.size());
        for (DynamicObject relation : relations) {
            voucherIds.add(relation.getLong("voucherid"));
        }
        // Vouchers missing from gl_voucher get no number here, which is how a deleted voucher is
        // detected below.
        Map<Long, String> voucherNumMap = new HashMap<>(voucherIds.size());
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id,billno",
                new QFilter("id", "in", voucherIds).toArray())) {
            voucherNumMap.put(voucher.getLong("id"), voucher.getString("billno"));
        }
        Map<Long, DynamicObject> recordMap = loadCostRecords(costRecordIds);
        // Keyed by record id, so a record touched by several relations, for example a type A and a
        // type B voucher, is saved once.
        Map<Long, DynamicObject> changed = new HashMap<>(recordMap.size());
        for (DynamicObject relation : relations) {
            long voucherId = relation.getLong("voucherid");
            String voucherNum = voucherNumMap.get(voucherId);
            String[] fields = VOUCHER_TYPE_FIELDS.get(relation.getString("vouchertype"));
            DynamicObject costRecord = recordMap.get(relation.getLong("costrecordid"));
            // 凭证已不存在，或类型、记录无法对应的关系不反写
            if (voucherNum == null || fields == null || costRecord == null) {
                continue;
            }
            // The record is rewritten only if any of the three fields differs. Example: a type A
            // relation to voucher 10 numbered V1, on a record with isfivoucher false, sets
            // isfivoucher true, fivouchernum V1 and fivoucherid 10; the same call again finds
            // nothing to change. When two relations of the same type point at one record, the one
            // read later wins.
            if (!costRecord.getBoolean(fields[0]) || costRecord.getLong(fields[2]) != voucherId
                    || !voucherNum.equals(costRecord.getString(fields[1]))) {
                costRecord.set(fields[0], Boolean.TRUE);
                costRecord.set(fields[1], voucherNum);
                costRecord.set(fields[2], voucherId);
                changed.put(costRecord.getLong("id"), costRecord);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 批量修复未删除凭证反写信息：已不存在的凭证，清除成本记录上对应类型的凭证信息及凭证关系。
     *
     * @param voucherId2Records 凭证ID -> 成本记录ID
     * @param voucherTypeMap    凭证ID -> 凭证类型（A/B/C/D/E）
     */
    public void repairSelDeleteVoucher(Map<Long, Set<Long>> voucherId2Records, Map<Long, String> voucherTypeMap) {
        // Starts from all given voucher ids and removes every one found in gl_voucher; what
        // remains are the deleted vouchers. Example: ids {10, 11} with only 10 found leave {11}.
        Set<Long> deletedVoucherIds = new HashSet<>(voucherId2Records.keySet());
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id",
                new QFilter("id", "in", voucherId2Records.keySet()).toArray())) {
            deletedVoucherIds.remove(voucher.getLong("id"));
        }
        // When every voucher still exists, no record is loaded and no relation is deleted.
        if (deletedVoucherIds.isEmpty()) {
            return;
        }
        Set<Object> costRecordIds = new HashSet<>(16);
        for (Long voucherId : deletedVoucherIds) {
            costRecordIds.addAll(voucherId2Records.get(voucherId));
        }
        Map<Long, DynamicObject> recordMap = loadCostRecords(costRecordIds);
        Map<Long, DynamicObject> changed = new HashMap<>(recordMap.size());
        for (Long voucherId : deletedVoucherIds) {
            // A deleted voucher with no known type clears no record fields, but its relations are
            // still deleted below.
            String[] fields = VOUCHER_TYPE_FIELDS.get(voucherTypeMap.get(voucherId));
            if (fields == null) {
                continue;
            }
            for (Long costRecordId : voucherId2Records.get(voucherId)) {
                DynamicObject costRecord = recordMap.get(costRecordId);
                // 只清除仍指向该凭证的记录
                if (costRecord != null && costRecord.getLong(fields[2]) == voucherId) {
                    costRecord.set(fields[0], Boolean.FALSE);
                    costRecord.set(fields[1], "");
                    costRecord.set(fields[2], 0L);
                    changed.put(costRecordId, costRecord);
                }
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        }
        // 删除已不存在凭证的凭证关系
        List<Object[]> params = new ArrayList<>(deletedVoucherIds.size());
        // Relations are removed by voucher id, so every cal_voucher row of a deleted voucher goes,
        // whatever record it points at.
        for (Long voucherId : deletedVoucherIds) {
            params.add(new Object[]{voucherId});
        }
        DB.executeBatch(new DBRoute("cal"), "delete from t_cal_voucher where fvoucherid = ?", params);
    }

    private Map<Long, DynamicObject> loadCostRecords(Set<Object> costRecordIds) {
        StringJoiner selectFields = new StringJoiner(",");
        selectFields.add("id");
        // Five types times three fields, plus id, make sixteen select columns; the HashMap order
        // of the types does not matter to the select.
        for (String[] fields : VOUCHER_TYPE_FIELDS.values()) {
            for (String field : fields) {
                selectFields.add(field);
            }
        }
        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord", selectFields.toString(),
                new QFilter("id", "in", costRecordIds).toArray());
        Map<Long, DynamicObject> recordMap = new HashMap<>(costRecords.length);
        for (DynamicObject costRecord : costRecords) {
            // Ids that match no cost record are absent from the map, and both repairs skip them.
            recordMap.put(costRecord.getLong("id"), costRecord);
        }
        return recordMap;
    }
}
