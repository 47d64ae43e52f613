// Stand-in for the accounting integration's IDeleteVoucherService: deletes the vouchers tracked for the given source bills.
package kd.fi.ai.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class DeleteVoucherServiceImpl {

    /**
     * Deletes, through the general ledger's delete operation, the vouchers that ai_daptracker links to the bills of
     * the bill type. Returns null when every voucher was deleted, else a JSON array of OperateErrorInfo whose pk is
     * the source bill id.
     */
    public String deleteVoucher(String billType, Set<Long> billIds, String param) {
        QFilter filter = new QFilter("sourcebilltype", "=", billType);
        filter.and("sourcebillid", "in", billIds);
        Map<Long, Set<Long>> voucherBillIds = new HashMap<>(16);
        for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", filter.toArray())) {
            voucherBillIds.computeIfAbsent(tracker.getLong("voucherid"), k -> new HashSet<>(16)).add(tracker.getLong("sourcebillid"));
        }
        if (voucherBillIds.isEmpty()) {
            return null;
        }
        OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_voucher",
                voucherBillIds.keySet().toArray(), OperateOption.create());
        List<OperateErrorInfo> errors = new ArrayList<>(16);
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Set<Long> sourceBillIds = voucherBillIds.get(info.getPkValue());
            if (sourceBillIds == null) {
                continue;
            }
            for (Long billId : sourceBillIds) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setPkValue(billId);
                error.setMessage(info.getMessage());
                errors.add(error);
            }
        }
        return errors.isEmpty() ? null : JSON.toJSONString(errors);
    }
}
