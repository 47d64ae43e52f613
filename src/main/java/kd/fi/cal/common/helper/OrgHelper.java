/*
 * Tests an org's place in an accounting system's org tree with two existence queries on
 * cal_bd_accountingsys, loading no entries.
 */
package kd.fi.cal.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织帮助类
 */
public class OrgHelper {

    /**
     * 核算组织在核算体系中是否为末级核算组织：在体系的组织分录中，且没有以它为上级的组织
     */
    public static Boolean isOrgLeafNode(long orgId, long calSystemId) {
        QFilter inSystem = new QFilter("id", "=", calSystemId);
        inSystem.and("orgentry.org", "=", orgId);
        // An org not listed in the system returns false before the child check runs.
        if (!QueryServiceHelper.exists("cal_bd_accountingsys", inSystem.toArray())) {
            return Boolean.FALSE;
        }
        QFilter hasChild = new QFilter("id", "=", calSystemId);
        hasChild.and("orgentry.parentorg", "=", orgId);
        return !QueryServiceHelper.exists("cal_bd_accountingsys", hasChild.toArray());
    }
}
