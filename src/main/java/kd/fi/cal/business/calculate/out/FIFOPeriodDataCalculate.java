/*
 * Copies the current calculation range and dimension of cost record entries onto their FIFO period
 * balance rows for one cost account. It first reads range and dimension per entry from the cost
 * records. It then loads the balance rows for those entries and cost sub-elements, limited to the
 * given materials if any, overwrites both fields from the map and saves them in one call.
 */
package kd.fi.cal.business.calculate.out;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 先进先出期间余额计算
 */
public class FIFOPeriodDataCalculate {

    private final long costAccountId;

    /**
     * 限定的物料，为空时不限
     */
    private final Set<Long> materialIds;

    /**
     * materialIds may be null or empty, which means no material restriction.
     */
    public FIFOPeriodDataCalculate(long costAccountId, Set<Long> materialIds) {
        this.costAccountId = costAccountId;
        this.materialIds = materialIds;
    }

    /**
     * 按核算成本记录分录当前的划分字段（核算范围、核算维度）更新先进先出期间余额。
     *
     * @param costElementDetailIds 细分成本要素
     * @param entryIds 核算成本记录分录ID
     * @param billIds 核算成本记录ID
     */
    public void updateFIFOBalDivideFields(Set<Long> costElementDetailIds, Set<Long> entryIds, Set<Long> billIds) {
        // 分录ID → {核算范围, 核算维度}
        Map<Long, Long[]> entryDivideFields = new HashMap<>(16);
        QFilter recordFilter = new QFilter("id", "in", billIds);
        recordFilter.and("entry.id", "in", entryIds);
        // try-with-resources closes the DataSet once it has been read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                "entry.id,entry.calrange,entry.caldimension", recordFilter.toArray(), null)) {
            for (Row row : dataSet) {
                // A later row for the same entry id overwrites an earlier one.
                entryDivideFields.put(row.getLong("entry.id"), new Long[] {row.getLong("entry.calrange"), row.getLong("entry.caldimension")});
            }
        }
        QFilter balFilter = new QFilter("costaccount", "=", costAccountId);
        balFilter.and("billentryid", "in", entryIds);
        balFilter.and("costsubelement", "in", costElementDetailIds);
        if (materialIds != null && !materialIds.isEmpty()) {
            balFilter.and("material", "in", materialIds);
        }
        DynamicObject[] bals = BusinessDataServiceHelper.load("cal_balance_fifo_period", "id,billentryid,calrange,caldimension",
                balFilter.toArray());
        for (DynamicObject bal : bals) {
            Long[] divideFields = entryDivideFields.get(bal.getLong("billentryid"));
            // Balance rows whose entry is missing from the cost records keep their current fields.
            if (divideFields == null) {
                continue;
            }
            bal.set("calrange_id", divideFields[0]);
            bal.set("caldimension_id", divideFields[1]);
        }
        // All loaded rows are saved, including those skipped above.
        if (bals.length > 0) {
            SaveServiceHelper.save(bals);
        }
    }
}
