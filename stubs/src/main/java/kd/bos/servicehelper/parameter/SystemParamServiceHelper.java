// Stand-in for the platform's system parameter service: application parameters read from stored bos_appparameter records.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /**
     * The value stored for the application, view type, organization (null or 0: not per org) and key; null when
     * not set. Parameters are not kept per unit organization here.
     */
    public static Object getAppParameter(String appId, String viewType, Long orgId, Long unitOrgId, String key) {
        QFilter filter = new QFilter("appid", "=", appId);
        filter.and("viewtype", "=", viewType);
        filter.and("paramkey", "=", key);
        long org = orgId == null ? 0L : orgId;
        for (DynamicObject param : QueryServiceHelper.query("bos_appparameter", "org,paramvalue", filter.toArray())) {
            if (param.getLong("org") == org) {
                return param.getString("paramvalue");
            }
        }
        return null;
    }
}
