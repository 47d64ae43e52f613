// Stand-in for the platform's ORM and database: one embedded H2 database per process, tables made from the
// metadata files, whole objects loaded and saved (changed fields only for loaded objects).
package kd.bos.orm.store;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class Store {
    private static Connection connection;
    private static final AtomicLong IDS = new AtomicLong(100_000_000L);

    private Store() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                // All data lives in one in-memory H2 database, which DB_CLOSE_DELAY=-1 keeps open
                // until the process ends, so nothing outlasts the process, unlike the platform's
                // database.
                connection = DriverManager.getConnection("jdbc:h2:mem:cal;DB_CLOSE_DELAY=-1", "sa", "");
                createTables();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** Empties every table. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            connection.setAutoCommit(true);
            for (String table : TABLES) {
                st.execute("TRUNCATE TABLE " + table);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    private static final Set<String> TABLES = new java.util.LinkedHashSet<>();

    /** One table for each table name of the metadata, with the union of the columns of every entity using it. */
    private static void createTables() throws SQLException {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (String number : EntityMetadataCache.getEntityNumbers()) {
            collect(EntityMetadataCache.getDataEntityType(number), tables);
        }
        try (Statement st = connection.createStatement()) {
            for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
                List<String> columns = new ArrayList<>();
                t.getValue().forEach((column, sqlType) -> columns.add(column + " " + sqlType));
                st.execute("CREATE TABLE IF NOT EXISTS " + t.getKey() + " (" + String.join(", ", columns) + ")");
                TABLES.add(t.getKey());
            }
        }
    }

    private static void collect(DynamicObjectType type, Map<String, Map<String, String>> tables) {
        if (type.getTable() == null) {
            return;
        }
        Map<String, String> columns = tables.computeIfAbsent(type.getTable().toLowerCase(), k -> new LinkedHashMap<>());
        columns.putIfAbsent(type.getPkColumn().toLowerCase(), "BIGINT PRIMARY KEY");
        if (type.getParentColumn() != null) {
            columns.putIfAbsent(type.getParentColumn().toLowerCase(), "BIGINT");
            if (!type.isMulBasedata()) {
                columns.putIfAbsent("fseq", "INT");
            }
        }
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isStored()) {
                columns.putIfAbsent(p.getColumn().toLowerCase(), sqlType(p));
            }
        }
        for (DynamicObjectType c : type.getCollections().values()) {
            collect(c, tables);
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case "integer":
                return "INT";
            case "long":
            case "basedata":
            case "parentbasedata":
            case "flex":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    // ---------------------------------------------------------------- load

    /** Whole objects of these pks, in the order of the pks; missing ones are left out. */
    public static List<DynamicObject> load(DynamicObjectType type, Collection<?> pks) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : pks) {
            if (pk != null) {
                ids.add(toLong(pk));
            }
        }
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        if (!ids.isEmpty()) {
            for (DynamicObject o : readRows(type, type.getPkColumn(), ids)) {
                byId.put(toLong(o.getPkValue()), o);
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Long id : ids) {
            if (byId.containsKey(id)) {
                result.add(byId.get(id));
            }
        }
        return result;
    }

    /** Whole objects of every record of the entity. */
    public static List<DynamicObject> loadAll(DynamicObjectType type) {
        return readRows(type, null, null);
    }

    /** The referenced base data; an object holding only its id when the record does not exist. */
    public static DynamicObject loadReference(String entity, long id) {
        if (entity == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> found = load(type, Collections.singletonList(id));
        if (!found.isEmpty()) {
            return found.get(0);
        }
        DynamicObject bare = new DynamicObject(type);
        bare.putLoaded("id", id);
        return bare;
    }

    private static List<DynamicObject> readRows(DynamicObjectType type, String keyColumn, Collection<Long> keys) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getTable());
        if (keyColumn != null) {
            sql.append(" WHERE ").append(keyColumn).append(" IN (").append(marks(keys.size())).append(")");
        }
        sql.append(" ORDER BY ").append(type.getParentColumn() != null && !type.isMulBasedata() ? "fseq, " : "")
                .append(type.getPkColumn());
        List<DynamicObject> rows = new ArrayList<>();
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        try (PreparedStatement ps = connection().prepareStatement(sql.toString())) {
            bind(ps, keys == null ? Collections.emptyList() : new ArrayList<>(keys));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(type);
                    long id = rs.getLong(type.getPkColumn());
                    o.putLoaded("id", id);
                    if (type.getParentColumn() != null) {
                        o.putLoaded("__parent", rs.getLong(type.getParentColumn()));
                    }
                    for (DynamicProperty p : type.getProperties().values()) {
                        if (!p.isStored()) {
                            continue;
                        }
                        Object v = rs.getObject(p.getColumn());
                        if (p.isBasedata()) {
                            long ref = v == null ? 0L : ((Number) v).longValue();
                            o.putLoaded(p.getName(), ref == 0L ? null : new DynamicObject.LazyRef(p.getRefEntity(), ref));
                        } else {
                            o.putLoaded(p.getName(), p.convert(v));
                        }
                    }
                    rows.add(o);
                    byId.put(id, o);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        if (!rows.isEmpty()) {
            for (DynamicObjectType c : type.getCollections().values()) {
                for (DynamicObject o : rows) {
                    o.getDynamicObjectCollection(c.getName()).setStoredIds(new HashSet<>());
                }
                for (DynamicObject child : readRows(c, c.getParentColumn(), byId.keySet())) {
                    DynamicObject owner = byId.get(toLong(child.getValues().remove("__parent")));
                    child.markSaved();
                    owner.getDynamicObjectCollection(c.getName()).add(child);
                    owner.getDynamicObjectCollection(c.getName()).getStoredIds().add(toLong(child.getPkValue()));
                }
            }
        }
        for (DynamicObject o : rows) {
            o.markSaved();
        }
        return rows;
    }

    // ---------------------------------------------------------------- save

    public static void save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            saveObject(o, null, o.getDataEntityType(), 0);
        }
    }

    private static void saveObject(DynamicObject o, Long parentId, DynamicObjectType type, int seq) {
        long id = toLong(o.getPkValue());
        if (id == 0L) {
            id = genId();
            o.putLoaded("id", id);
        }
        if (seq > 0) {
            o.putLoaded("seq", seq);
        }
        boolean exists = o.isFromDatabase() || exists(type, id);
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (DynamicProperty p : type.getProperties().values()) {
            String k = p.getName().toLowerCase();
            if (!p.isStored() || p.getColumn().equalsIgnoreCase(type.getPkColumn())) {
                continue;
            }
            if (o.isFromDatabase() && !o.getDirtyKeys().contains(k) && !"seq".equals(k)) {
                continue;
            }
            columns.add(p.getColumn());
            params.add(toDb(o.getRaw(k), p));
        }
        if (parentId != null) {
            columns.add(type.getParentColumn());
            params.add(parentId);
        }
        if (exists) {
            if (!columns.isEmpty()) {
                StringBuilder sql = new StringBuilder("UPDATE ").append(type.getTable()).append(" SET ");
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i > 0 ? ", " : "").append(columns.get(i)).append(" = ?");
                }
                sql.append(" WHERE ").append(type.getPkColumn()).append(" = ?");
                params.add(id);
                execute(sql.toString(), params);
            }
        } else {
            columns.add(type.getPkColumn());
            params.add(id);
            execute("INSERT INTO " + type.getTable() + " (" + String.join(", ", columns) + ") VALUES ("
                    + marks(columns.size()) + ")", params);
        }
        for (DynamicObjectType c : type.getCollections().values()) {
            saveCollection(o.getDynamicObjectCollection(c.getName()), id, c);
        }
        o.markSaved();
    }

    private static void saveCollection(DynamicObjectCollection rows, long parentId, DynamicObjectType type) {
        Set<Long> kept = new HashSet<>();
        if (type.isMulBasedata()) {
            execute("DELETE FROM " + type.getTable() + " WHERE " + type.getParentColumn() + " = ?", List.of(parentId));
            for (DynamicObject row : rows) {
                long id = toLong(row.getPkValue()) == 0L ? genId() : toLong(row.getPkValue());
                row.putLoaded("id", id);
                execute("INSERT INTO " + type.getTable() + " (" + type.getPkColumn() + ", " + type.getParentColumn()
                        + ", fbasedataid) VALUES (?, ?, ?)", List.of(id, parentId, toDb(row.getRaw("fbasedataid"), null)));
                row.markSaved();
            }
            return;
        }
        int seq = 1;
        for (DynamicObject row : rows) {
            saveObject(row, parentId, type, seq++);
            kept.add(toLong(row.getPkValue()));
        }
        // Rows of a loaded collection: only those loaded and since removed are deleted, rows written to the
        // table meanwhile (by SQL) stay.
        List<Long> gone = new ArrayList<>();
        Collection<Long> candidates = rows.getStoredIds() != null ? rows.getStoredIds()
                : ids("SELECT " + type.getPkColumn() + " FROM " + type.getTable() + " WHERE " + type.getParentColumn() + " = ?", parentId);
        for (Long id : candidates) {
            if (!kept.contains(id)) {
                gone.add(id);
            }
        }
        deleteRows(type, gone);
        rows.setStoredIds(kept);
    }

    /** Deletes the records of these pks with their entries, sub-entries and multi-base-data rows. */
    public static void deleteRows(DynamicObjectType type, Collection<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        for (DynamicObjectType c : type.getCollections().values()) {
            List<Long> children = new ArrayList<>();
            for (Long id : ids) {
                children.addAll(ids("SELECT " + c.getPkColumn() + " FROM " + c.getTable() + " WHERE " + c.getParentColumn() + " = ?", id));
            }
            deleteRows(c, children);
        }
        execute("DELETE FROM " + type.getTable() + " WHERE " + type.getPkColumn() + " IN (" + marks(ids.size()) + ")", new ArrayList<>(ids));
    }

    private static boolean exists(DynamicObjectType type, long id) {
        return !ids("SELECT " + type.getPkColumn() + " FROM " + type.getTable() + " WHERE " + type.getPkColumn() + " = ?", id).isEmpty();
    }

    private static List<Long> ids(String sql, Object param) {
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return ids;
    }

    // ---------------------------------------------------------------- SQL

    public static int execute(String sql, List<?> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Column labels in order, then the rows. */
    public static List<Object[]> query(String sql, List<?> params, List<String> labels) {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                for (int i = 1; i <= n; i++) {
                    labels.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
                }
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        Object v = rs.getObject(i + 1);
                        row[i] = v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return rows;
    }

    private static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, toDb(params.get(i), null));
        }
    }

    private static Object toDb(Object v, DynamicProperty p) {
        if (v instanceof DynamicObject.LazyRef) {
            return ((DynamicObject.LazyRef) v).getId();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return String.valueOf(v);
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (p != null && v != null && !(v instanceof Number) && !(v instanceof String) && !(v instanceof Date)) {
            return String.valueOf(v);
        }
        return v;
    }

    private static String marks(int n) {
        return String.join(", ", Collections.nCopies(Math.max(n, 1), "?"));
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }
}
