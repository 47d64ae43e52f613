// Stand-in for the platform type: the rows of an entry, sub-entry or multi-base-data field, or a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType itemType;
    /** Pks of the rows as loaded or last saved; null when the rows never came from the store. */
    private transient Set<Long> storedIds;

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    public Set<Long> getStoredIds() {
        return storedIds;
    }

    public void setStoredIds(Set<Long> storedIds) {
        this.storedIds = storedIds;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }
}
