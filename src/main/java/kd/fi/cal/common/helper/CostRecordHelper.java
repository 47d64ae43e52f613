/*
 * Deletes the cost records that match a filter. It queries their ids first and then runs the
 * cal_costrecord delete operation on them, so the operation's own processing applies instead of a
 * direct SQL delete.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 核算成本记录删除。
 */
public class CostRecordHelper {

    public static void delete(QFilter filter) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject record : QueryServiceHelper.query("cal_costrecord", "id", filter.toArray())) {
            ids.add(record.getLong("id"));
        }
        // When nothing matches, no operation is run; the operation result is not inspected.
        if (!ids.isEmpty()) {
            OperationServiceHelper.executeOperate("delete", "cal_costrecord", ids.toArray(), OperateOption.create());
        }
    }
}
