/*
 * Lists the ids of warehouses created by given storage orgs, using one query on bd_warehouse.
 */
package kd.fi.cal.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应链基础资料
 */
public class SCMHelper {

    /**
     * 库存组织下的所有仓库
     */
    public static Long[] getAllWarehouseIDs(Long[] storageOrgIds) {
        // Null or empty input returns an empty array without querying.
        if (storageOrgIds == null || storageOrgIds.length == 0) {
            return new Long[0];
        }
        DynamicObjectCollection warehouses = QueryServiceHelper.query("bd_warehouse", "id",
                new QFilter[] {new QFilter("createorg", "in", Arrays.asList(storageOrgIds))});
        // Only warehouses whose createorg is one of the given orgs are returned, and ids are
        // copied in query row order.
        Long[] warehouseIds = new Long[warehouses.size()];
        for (int i = 0; i < warehouseIds.length; i++) {
            warehouseIds[i] = warehouses.get(i).getLong("id");
        }
        return warehouseIds;
    }
}
