/*
 * Creates group records that give each passed cost account a sequence number within its book type,
 * ordered by account number. rebuildAllGroupRecord clears the whole table and numbers every
 * enabled account. saveGroupRecords does the numbering and is also called by AutoSortServic after
 * it deletes the affected groups.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本账簿分组记录（旧分组模式）
 * <p>分组记录 cal_acctgrouprecord：启用的成本账簿按账簿类别分组，组内按账簿编码排序，sortno 为组内顺序。</p>
 */
public class CostAccountGroupRecordHelper {

    /**
     * 重建全部分组记录
     */
    public void rebuildAllGroupRecord() {
        DB.execute(new DBRoute("cal"), "delete from t_cal_acctgrouprecord");
        DynamicObjectCollection accounts = QueryServiceHelper.query("cal_bd_costaccount", "id,number,booktype",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        saveGroupRecords(accounts);
    }

    /**
     * 为这些账簿（id、number、booktype）生成分组记录：组内按账簿编码编号
     */
    static void saveGroupRecords(List<DynamicObject> accounts) {
        // Sorting a copy leaves the caller's list in its order.
        List<DynamicObject> sorted = new ArrayList<>(accounts);
        // The sort compares number text, so "10" sorts before "9".
        sorted.sort(Comparator.comparing(account -> account.getString("number")));
        Map<Long, Integer> booktype_sortno = new LinkedHashMap<>();
        List<DynamicObject> records = new ArrayList<>(sorted.size());
        for (DynamicObject account : sorted) {
            long booktypeId = account.getLong("booktype");
            // merge returns the running count per book type; e.g. A01 (type 1), A02 (type 2) and
            // A03 (type 1) get sortno 1, 1 and 2.
            int sortno = booktype_sortno.merge(booktypeId, 1, Integer::sum);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_acctgrouprecord");
            record.set("costaccount_id", account.getLong("id"));
            record.set("booktype_id", booktypeId);
            record.set("sortno", sortno);
            records.add(record);
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }
}
