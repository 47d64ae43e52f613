// Stand-in for the platform type: whole objects from the store (every field is loaded, whatever is selected).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Query;
import kd.bos.orm.store.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> found = Store.load(EntityMetadataCache.getDataEntityType(entity), Collections.singletonList(pk));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    /**
     * This stub has no cache, so every call reads the store again, whereas the platform may answer
     * from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : Query.run(entity, "id", filters, null, 0).rows) {
            ids.add(row[0]);
        }
        return Store.load(EntityMetadataCache.getDataEntityType(entity), ids).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return Store.load(type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : Store.load(type, Arrays.asList(pks))) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
