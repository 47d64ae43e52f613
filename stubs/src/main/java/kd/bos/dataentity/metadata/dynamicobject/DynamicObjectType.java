// Stand-in for the platform type: the type of a data entity (an entity, an entry, a sub-entry or a query row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String displayName;
    private String table;
    private String pkColumn = "fid";
    private String parentColumn;
    private boolean mulBasedata;
    private DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> collections = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** Called by the metadata loader. */
    public void define(String displayName, String table, String pkColumn, String parentColumn,
                       boolean mulBasedata, DynamicObjectType parent) {
        this.displayName = displayName;
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
        this.mulBasedata = mulBasedata;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public String getTable() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public boolean isMulBasedata() {
        return mulBasedata;
    }

    public DynamicObjectType getParentType() {
        return parent;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    public void addCollection(DynamicObjectType type) {
        collections.put(type.getName().toLowerCase(Locale.ROOT), type);
    }

    /** The fields of this level, keyed by lower-cased key. */
    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String key) {
        return key == null ? null : properties.get(key.toLowerCase(Locale.ROOT));
    }

    /** The field of this level or of an entry below it, or null. */
    @Override
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (DynamicObjectType c : collections.values()) {
            IDataEntityProperty found = c.isMulBasedata() ? null : c.findProperty(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Entries, sub-entries and multi-base-data collections directly below this level. */
    public Map<String, DynamicObjectType> getCollections() {
        return collections;
    }

    public DynamicObjectType getCollection(String key) {
        return key == null ? null : collections.get(key.toLowerCase(Locale.ROOT));
    }
}
