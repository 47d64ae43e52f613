// Stand-in for the platform type: a data entity (a record, an entry row, a base-data object or a flat query row).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.store.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> dirty = new HashSet<>();
    boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties().values()) {
            Object def = p.defaultValue();
            if (def != null) {
                values.put(key(p.getName()), def);
            }
        }
        for (DynamicObjectType c : type.getCollections().values()) {
            values.put(key(c.getName()), new DynamicObjectCollection(c));
        }
    }

    /** A reference to base data that is read from the store when it is first used. */
    public static final class LazyRef {
        final String entity;
        final long id;

        public LazyRef(String entity, long id) {
            this.entity = entity;
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * A name that is neither stored, nor the _id of a base-data field, nor a dotted path gives
     * null in this stub; the platform throws for a property the type does not define.
     */
    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return resolve(k);
        }
        if (k.endsWith("_id")) {
            DynamicProperty p = type.getProperty(k.substring(0, k.length() - 3));
            if (p != null && p.isBasedata()) {
                return idOf(values.get(key(p.getName())));
            }
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            Object raw = values.get(k.substring(0, dot));
            if (raw instanceof LazyRef && "id".equals(k.substring(dot + 1))) {
                return ((LazyRef) raw).id;
            }
            Object head = get(k.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(k.substring(dot + 1));
            }
        }
        return null;
    }

    private Object resolve(String k) {
        Object v = values.get(k);
        if (v instanceof LazyRef) {
            LazyRef ref = (LazyRef) v;
            v = Store.loadReference(ref.entity, ref.id);
            values.put(k, v);
        }
        return v;
    }

    private static Long idOf(Object v) {
        if (v instanceof LazyRef) {
            return ((LazyRef) v).id;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? 0L : ((Number) pk).longValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return 0L;
    }

    /**
     * A name the type does not define is simply stored in this stub, whereas the platform throws
     * for an unknown property.
     */
    public void set(String name, Object value) {
        String k = key(name);
        DynamicProperty p = type.getProperty(k);
        if (p == null && k.endsWith("_id")) {
            DynamicProperty bp = type.getProperty(k.substring(0, k.length() - 3));
            if (bp != null && bp.isBasedata()) {
                p = bp;
                k = key(bp.getName());
            }
        }
        if ("id".equals(k) && p == null) {
            value = value == null ? null : toLong(value);
        } else if (p != null && p.isBasedata()) {
            value = toRef(p, value);
        } else if (p != null && p.isStored()) {
            value = p.convert(value);
        }
        values.put(k, value);
        dirty.add(k);
    }

    private static Object toRef(DynamicProperty p, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof LazyRef) {
            return value;
        }
        long id = toLong(value);
        return id == 0L ? null : new LazyRef(p.getRefEntity(), id);
    }

    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return idOf(v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v == null ? "" : String.valueOf(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : toLong(v);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null ? null : DynamicProperty.toDate(v);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(this);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || type.getCollection(name) != null || values.containsKey(key(name));
    }

    // ---- used by the store stand-in ----

    /** Puts a value read from the store, without marking it changed. */
    public void putLoaded(String name, Object value) {
        values.put(key(name), value);
    }

    /** The raw value: a LazyRef is not resolved. */
    public Object getRaw(String name) {
        return values.get(key(name));
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public Set<String> getDirtyKeys() {
        return dirty;
    }

    public void markSaved() {
        fromDatabase = true;
        dirty.clear();
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
