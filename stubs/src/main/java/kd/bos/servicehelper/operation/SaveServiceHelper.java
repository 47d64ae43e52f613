// Stand-in for the platform type: stores objects without running an operation; new objects get their pks in place.
// A new object given twice in one call is refused, as the platform would insert it twice.
package kd.bos.servicehelper.operation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Set<DynamicObject> fresh = Collections.newSetFromMap(new IdentityHashMap<>());
        for (DynamicObject o : objects) {
            if (!o.isFromDatabase() && !fresh.add(o)) {
                throw new IllegalStateException("Duplicate key: one new object is saved twice");
            }
        }
        Store.save(objects);
        return objects;
    }
}
