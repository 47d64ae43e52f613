/*
 * Rebuilds group records for the book types of the given cost accounts. It reads each account's
 * book type and deletes the records of those accounts and of those book types. It then renumbers
 * all enabled accounts of those book types through CostAccountGroupRecordHelper.saveGroupRecords.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 新分组模式下按成本账簿重新排序分组记录（cal_acctgrouprecord）
 */
public class AutoSortServic {

    /**
     * 重新排序这些账簿所在账簿类别的分组记录：先删除这些账簿和这些账簿类别的记录，
     * 再按账簿编码为该类别下启用的账簿重新编号。
     */
    public void sortByAsyncByAccountId(Set<Long> costAccountIds) {
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection accounts = QueryServiceHelper.query("cal_bd_costaccount", "id,booktype",
                new QFilter[]{new QFilter("id", "in", costAccountIds)});
        Set<Long> booktypeIds = new HashSet<>();
        for (DynamicObject account : accounts) {
            booktypeIds.add(account.getLong("booktype"));
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("delete from t_cal_acctgrouprecord where");
        sb.appendIn("fcostaccountid", costAccountIds.toArray());
        // Widening the delete to whole book types empties each affected group, so the renumbering
        // from 1 does not sit beside old sortno values.
        if (!booktypeIds.isEmpty()) {
            sb.append("or");
            sb.appendIn("fbooktypeid", booktypeIds.toArray());
        }
        DB.execute(new DBRoute("cal"), sb);
        // When no book types are found, only the accounts' own records are deleted and nothing is
        // rebuilt.
        if (booktypeIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        filter.and("booktype", "in", booktypeIds);
        CostAccountGroupRecordHelper.saveGroupRecords(QueryServiceHelper.query("cal_bd_costaccount", "id,number,booktype", filter.toArray()));
    }
}
