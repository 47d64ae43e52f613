// Stand-in for the platform type: flat queries on the store.
package kd.bos.servicehelper;

import java.util.Collections;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Query;
import kd.bos.orm.store.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Query q = Query.run(entity, selectFields, filters, orderBy, 0);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] values : q.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < q.columns.length; i++) {
                row.putLoaded(q.columns[i], values[i]);
            }
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, 0);
    }

    /**
     * This stub ignores algoKey and reads every matching row into an in-memory data set at once,
     * whereas the platform uses the key to identify the data set.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query q = Query.run(entity, selectFields, filters, orderBy, top);
        return new MemDataSet(q.columns, q.rows);
    }

    public static boolean exists(String entity, Object pk) {
        return !Store.load(EntityMetadataCache.getDataEntityType(entity), Collections.singletonList(pk)).isEmpty();
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.run(entity, "id", filters, null, 1).rows.isEmpty();
    }
}
