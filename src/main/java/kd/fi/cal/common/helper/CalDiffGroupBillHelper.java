/*
 * Deletes group difference bills with direct SQL on the cal database route. The requested ids are
 * first narrowed to bills of the given cost accounts. Then standard cost difference entries that
 * point at those bills are reset to 0, their entries are deleted, and finally the header rows are
 * deleted.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 差异单分组（集团差异单 cal_groupdiffbill）
 */
public class CalDiffGroupBillHelper {

    /**
     * 删除成本账簿下的这些差异单分组及其分录，并清空差异单分录上对它们的引用
     */
    public static void deleteGroupDiffBill(Set<Long> groupDiffBillIds, Set<Long> costAccountIds) {
        if (groupDiffBillIds == null || groupDiffBillIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", groupDiffBillIds);
        // Ids that belong to other cost accounts drop out here, so the SQL below never touches
        // them.
        filter.and("costaccount", "in", costAccountIds);
        List<Object> ids = new ArrayList<>(groupDiffBillIds.size());
        for (DynamicObject groupBill : QueryServiceHelper.query("cal_groupdiffbill", "id", filter.toArray())) {
            ids.add(groupBill.getLong("id"));
        }
        // When no requested bill belongs to the given cost accounts, no SQL is run.
        if (ids.isEmpty()) {
            return;
        }
        Object[] idArray = ids.toArray();
        DB.execute(CommonUtils.getCalDBRouteKey(),
                new SqlBuilder().append("update t_cal_stdcostdiffentry set fgroupdiffbillid = 0 where").appendIn("fgroupdiffbillid", idArray));
        DB.execute(CommonUtils.getCalDBRouteKey(),
                new SqlBuilder().append("delete from t_cal_groupdiffbillentry where").appendIn("fid", idArray));
        DB.execute(CommonUtils.getCalDBRouteKey(),
                new SqlBuilder().append("delete from t_cal_groupdiffbill where").appendIn("fid", idArray));
    }
}
