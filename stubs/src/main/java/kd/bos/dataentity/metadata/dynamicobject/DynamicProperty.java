// Stand-in for the platform type: a field of an entity, entry or sub-entry, built from the metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String kind;
    private String refEntity;
    private String column;
    private String displayName;
    private List<String> items;
    private DynamicObjectType parent;

    /** Called by the metadata loader. */
    public void define(String name, String kind, String refEntity, String column, String displayName,
                       List<String> items, DynamicObjectType parent) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.column = column;
        this.displayName = displayName;
        this.items = items;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    /** text, multilang, integer, long, decimal, date, boolean, combo, mulcombo, basedata, mulbasedata, parentbasedata, flex. */
    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public String getColumn() {
        return column;
    }

    public List<String> getItems() {
        return items;
    }

    public boolean isBasedata() {
        return "basedata".equals(kind) || "parentbasedata".equals(kind) || "flex".equals(kind);
    }

    public boolean isStored() {
        return !"mulbasedata".equals(kind);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    /** The value a field of this kind holds, converted from what a caller or the database gives. */
    public Object convert(Object value) {
        if (value == null) {
            return defaultValue();
        }
        switch (kind) {
            case "decimal":
                if (value instanceof BigDecimal) {
                    return value;
                }
                String d = String.valueOf(value).trim();
                return d.isEmpty() ? BigDecimal.ZERO : new BigDecimal(d);
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            default:
                if (value instanceof Boolean) {
                    return (Boolean) value ? "1" : "0";
                }
                return String.valueOf(value);
        }
    }

    public Object defaultValue() {
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "multilang":
            case "combo":
            case "mulcombo":
                return "";
            default:
                return null;
        }
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String s = String.valueOf(value).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object value) {
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        String s = String.valueOf(value).trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            if (s.length() == p.length()) {
                try {
                    return new SimpleDateFormat(p).parse(s);
                } catch (ParseException ignored) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    @Override
    public String toString() {
        return name;
    }
}
