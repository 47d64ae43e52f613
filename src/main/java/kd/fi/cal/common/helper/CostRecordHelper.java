package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算成本记录删除。
 */
public class CostRecordHelper {

    public static void delete(QFilter filter) {
        List<Object[]> ids = new ArrayList<>();
        for (DynamicObject record : QueryServiceHelper.query("cal_costrecord", "id", filter.toArray())) {
            ids.add(new Object[] {record.getLong("id")});
        }
        if (!ids.isEmpty()) {
            DBRoute route = new DBRoute("cal");
            DB.executeBatch(route, "delete from t_cal_calcostrecordentry where fid = ?", ids);
            DB.executeBatch(route, "delete from t_cal_calcostrecord where fid = ?", ids);
        }
    }
}
