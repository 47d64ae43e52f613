/*
 * Checks that each warehouse used on a range's entry rows is enabled and audited. It first gathers
 * the warehouse ids from all ranges in the batch. It then runs one bd_warehouse query restricted
 * to enable 1 and status C. Finally it walks the entries again and flags each row whose warehouse
 * id is not among those returned.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算范围仓库校验：分录中的仓库必须是已审核且可用的仓库
 */
public class CalRangeWarehouseValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> warehouseIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                if (warehouse != null) {
                    warehouseIds.add(warehouse.getLong("id"));
                }
            }
        }
        // Rows without a warehouse are not checked, so when there are none no query is run.
        if (warehouseIds.isEmpty()) {
            return;
        }
        // 已审核、可用的仓库
        QFilter filter = new QFilter("id", "in", warehouseIds);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Set<Long> validIds = new HashSet<>(16);
        // try-with-resources closes the DataSet once the ids have been read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_warehouse", "id",
                filter.toArray(), null)) {
            for (Row row : dataSet) {
                validIds.add(row.getLong("id"));
            }
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // i counts rows from 1 in collection order and is the row number shown in the message;
            // for example, the second entry reports 第2行.
            int i = 0;
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                i++;
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                // Each failing row gets its own message, so two rows on the same disabled
                // warehouse give two errors for one range.
                if (warehouse != null && !validIds.contains(warehouse.getLong("id"))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，仓库“%2$s”未审核或已禁用。",
                            "CalRangeWarehouseValidator_0", "fi-cal-opplugin", new Object[0]), i, warehouse.getString("name")));
                }
            }
        }
    }
}
