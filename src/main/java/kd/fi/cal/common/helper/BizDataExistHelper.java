/*
 * Collects the distinct values of the requested fields from cost records and then from cost
 * adjustment bills under one filter, merging both into a map keyed by field name.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算业务数据是否存在：核算成本记录、成本调整单
 */
public class BizDataExistHelper {

    private static final String[] BIZ_ENTITIES = {"cal_costrecord", "cal_costadjustbill"};

    /**
     * 查询满足条件的业务数据，按字段返回已发生的取值集合；没有业务数据时返回空集合。
     *
     * @param fields 返回的字段（分录字段直接写字段标识，如 material、calrange.id）
     * @param filter 业务数据过滤条件
     */
    public static Map<String, Set<Object>> getBizData(String[] fields, QFilter filter) {
        Map<String, Set<Object>> result = new HashMap<>(16);
        String selectFields = String.join(",", fields);
        for (String entity : BIZ_ENTITIES) {
            // Each entity gets its own data set, which try-with-resources closes before the next
            // query starts; the same filter must suit both entities.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(BizDataExistHelper.class.getName(), entity, selectFields,
                    new QFilter[] {filter}, null)) {
                for (Row row : dataSet) {
                    for (String field : fields) {
                        // A field's set is created on its first row, so a field with no rows is
                        // absent from the map rather than mapped to an empty set.
                        result.computeIfAbsent(field, k -> new HashSet<>(16)).add(row.get(field));
                    }
                }
            }
        }
        return result;
    }
}
