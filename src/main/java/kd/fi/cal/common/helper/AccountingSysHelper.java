/*
 * Resolves the owners of accounting organizations within one accounting system. When asked, it
 * first widens the organization set by walking the parent-child rows one level at a time.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算体系帮助类
 * <p>核算体系（cal_bd_accountingsys）的分录 orgentry 记录核算组织的上下级（org、parentorg），
 * 分录 ownerentry 记录每个核算组织下的货主（acctorg、owner）。</p>
 */
public class AccountingSysHelper {

    private static final String ACCOUNTINGSYS = "cal_bd_accountingsys";

    /**
     * 根据核算组织+核算体系取得货主
     * @param calOrgId 核算组织
     * @param calSystemId 核算体系
     * @param includeSub 是否包含下级核算组织的货主
     * @return 货主id，可修改的新集合
     */
    public static Set<Long> getOwnerIdsByCalOrgAndCalSys(long calOrgId, long calSystemId, boolean includeSub) {
        Set<Long> calOrgIds = new HashSet<>();
        calOrgIds.add(calOrgId);
        if (includeSub) {
            Set<Long> parents = new HashSet<>(calOrgIds);
            // Breadth-first walk: each round queries the children of the last level found, and the
            // loop ends when a round finds no new organization.
            while (!parents.isEmpty()) {
                QFilter filter = new QFilter("id", "=", calSystemId);
                filter.and("orgentry.parentorg", "in", parents);
                DynamicObjectCollection children = QueryServiceHelper.query(ACCOUNTINGSYS, "orgentry.org", filter.toArray());
                parents = new HashSet<>();
                for (DynamicObject child : children) {
                    long childId = child.getLong("orgentry.org");
                    // A child id of 0 is ignored, and a child seen before is not queued again.
                    // Example: A is the parent of B and B the parent of C, giving rounds {A}, {B},
                    // {C}, then an empty round.
                    if (childId != 0L && calOrgIds.add(childId)) {
                        parents.add(childId);
                    }
                }
            }
        }
        // Without includeSub, only the owners of calOrgId itself are read.
        QFilter filter = new QFilter("id", "=", calSystemId);
        filter.and("ownerentry.acctorg", "in", calOrgIds);
        // Every owner row of any collected organization adds its owner id, and the set merges
        // duplicates.
        DynamicObjectCollection rows = QueryServiceHelper.query(ACCOUNTINGSYS, "ownerentry.owner", filter.toArray());
        Set<Long> ownerIds = new HashSet<>();
        for (DynamicObject row : rows) {
            ownerIds.add(row.getLong("ownerentry.owner"));
        }
        return ownerIds;
    }
}
