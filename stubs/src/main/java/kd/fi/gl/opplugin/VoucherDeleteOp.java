// Stand-in for the general ledger's voucher delete plug-in: refuses audited vouchers and writes the deletion back to the cost-accounting source bills.
package kd.fi.gl.opplugin;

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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VoucherDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * Voucher type of the cost-accounting voucher relation (cal_voucher) -> the cost record's flag, number and id fields.
     */
    private static final Map<String, String[]> COST_RECORD_FIELDS = new HashMap<>(8);

    static {
        COST_RECORD_FIELDS.put("A", new String[]{"isfivoucher", "fivouchernum", "fivoucherid"});
        COST_RECORD_FIELDS.put("B", new String[]{"istempvoucher", "tempvouchernum", "tempvoucherid"});
        COST_RECORD_FIELDS.put("C", new String[]{"isdischargevoucher", "dischargevouchernum", "dischargevoucherid"});
        COST_RECORD_FIELDS.put("D", new String[]{"iscostcarryover", "carryovervouchernum", "carryovervoucherid"});
        COST_RECORD_FIELDS.put("E", new String[]{"isfeevoucher", "feevouchernum", "feevoucherid"});
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject voucher = dataEntity.getDataEntity();
                    if ("C".equals(voucher.getString("billstatus"))) {
                        addErrorMessage(dataEntity, "凭证" + voucher.getString("billno") + "已审核，不允许删除。");
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Object> voucherIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject voucher : e.getDataEntities()) {
            voucherIds.add(voucher.getPkValue());
        }
        if (voucherIds.isEmpty()) {
            return;
        }
        writeBackCostRecords(voucherIds);
        DB.executeBatch(new DBRoute("ai"), "delete from t_ai_daptracker where fvoucherid = ?", params(voucherIds));
    }

    /**
     * Clears the voucher flag, number and id of the cost records that still point to a deleted voucher, and drops the
     * voucher relations.
     */
    private void writeBackCostRecords(List<Object> voucherIds) {
        List<DynamicObject> relations = QueryServiceHelper.query("cal_voucher", "voucherid,costrecordid,vouchertype",
                new QFilter("voucherid", "in", voucherIds).toArray());
        if (relations.isEmpty()) {
            return;
        }
        Set<Long> costRecordIds = new HashSet<>(relations.size());
        for (DynamicObject relation : relations) {
            costRecordIds.add(relation.getLong("costrecordid"));
        }
        StringJoiner selectFields = new StringJoiner(",");
        selectFields.add("id");
        for (String[] fields : COST_RECORD_FIELDS.values()) {
            for (String field : fields) {
                selectFields.add(field);
            }
        }
        Map<Long, DynamicObject> costRecords = new HashMap<>(costRecordIds.size());
        for (DynamicObject costRecord : BusinessDataServiceHelper.load("cal_costrecord", selectFields.toString(),
                new QFilter("id", "in", costRecordIds).toArray())) {
            costRecords.put(costRecord.getLong("id"), costRecord);
        }
        Map<Long, DynamicObject> changed = new HashMap<>(costRecords.size());
        for (DynamicObject relation : relations) {
            DynamicObject costRecord = costRecords.get(relation.getLong("costrecordid"));
            String[] fields = COST_RECORD_FIELDS.get(relation.getString("vouchertype"));
            if (costRecord != null && fields != null && costRecord.getLong(fields[2]) == relation.getLong("voucherid")) {
                costRecord.set(fields[0], Boolean.FALSE);
                costRecord.set(fields[1], "");
                costRecord.set(fields[2], 0L);
                changed.put(costRecord.getLong("id"), costRecord);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        }
        DB.executeBatch(new DBRoute("cal"), "delete from t_cal_voucher where fvoucherid = ?", params(voucherIds));
    }

    private static List<Object[]> params(List<Object> voucherIds) {
        List<Object[]> params = new ArrayList<>(voucherIds.size());
        for (Object voucherId : voucherIds) {
            params.add(new Object[]{voucherId});
        }
        return params;
    }
}
