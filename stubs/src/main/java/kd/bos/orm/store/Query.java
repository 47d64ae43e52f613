// Stand-in for the platform's ORM queries: flat rows named as selected, one per entry / sub-entry row that a
// selected or filtered path goes through (left-join semantics), filters evaluated on those rows.
package kd.bos.orm.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Query {
    public final String[] columns;
    public final List<Object[]> rows;

    private Query(String[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /** A path split into the collections it passes and the field path left on the last of them. */
    private static final class Route {
        final List<DynamicObjectType> chain = new ArrayList<>();
        String rest;
    }

    public static Query run(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            String expr = parts[0];
            String name = parts.length > 1 ? parts[parts.length - 1] : expr;
            exprs.add(expr);
            names.add(name);
        }
        List<QFilter> conditions = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                conditions.add(f);
            }
        }
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                orders.add(item.trim().split("\\s+"));
            }
        }
        Map<String, Route> routes = new HashMap<>();
        Set<DynamicObjectType> needed = new LinkedHashSet<>();
        Set<DynamicObjectType> selected = new LinkedHashSet<>();
        List<String> paths = new ArrayList<>();
        for (String e : exprs) {
            if (!isConstant(e)) {
                paths.add(e);
                selected.addAll(route(type, e, routes).chain);
            }
        }
        for (QFilter f : conditions) {
            paths.addAll(f.getPaths());
        }
        for (String[] o : orders) {
            paths.add(o[0]);
        }
        for (String p : paths) {
            if (!isConstant(p)) {
                needed.addAll(route(type, p, routes).chain);
            }
        }
        List<DynamicObjectType> expand = new ArrayList<>(needed);
        expand.sort(Comparator.comparingInt(Query::depth));

        List<Map<DynamicObjectType, DynamicObject>> contexts = new ArrayList<>();
        // Every record of the entity is loaded and then filtered, ordered and cut to top in memory
        // here, unlike the platform ORM, which has the database do this.
        for (DynamicObject header : Store.loadAll(type)) {
            Map<DynamicObjectType, DynamicObject> ctx = new IdentityHashMap<>();
            ctx.put(type, header);
            contexts.add(ctx);
        }
        for (DynamicObjectType c : expand) {
            List<Map<DynamicObjectType, DynamicObject>> next = new ArrayList<>();
            for (Map<DynamicObjectType, DynamicObject> ctx : contexts) {
                DynamicObject owner = ctx.get(c.getParentType());
                DynamicObjectCollection rows = owner == null ? null : owner.getDynamicObjectCollection(c.getName());
                if (rows == null || rows.isEmpty()) {
                    Map<DynamicObjectType, DynamicObject> copy = new IdentityHashMap<>(ctx);
                    copy.put(c, null);
                    next.add(copy);
                } else {
                    for (DynamicObject row : rows) {
                        Map<DynamicObjectType, DynamicObject> copy = new IdentityHashMap<>(ctx);
                        copy.put(c, row);
                        next.add(copy);
                    }
                }
            }
            contexts = next;
        }
        List<Map<DynamicObjectType, DynamicObject>> matched = new ArrayList<>();
        Set<List<Object>> seen = new HashSet<>();
        for (Map<DynamicObjectType, DynamicObject> ctx : contexts) {
            boolean ok = true;
            for (QFilter f : conditions) {
                ok &= f.test(p -> resolve(type, ctx, p, routes));
            }
            if (!ok) {
                continue;
            }
            List<Object> key = new ArrayList<>();
            key.add(ctx.get(type).getPkValue());
            for (DynamicObjectType c : selected) {
                key.add(ctx.get(c) == null ? null : System.identityHashCode(ctx.get(c)));
            }
            if (seen.add(key)) {
                matched.add(ctx);
            }
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] o = orders.get(i);
            Comparator<Map<DynamicObjectType, DynamicObject>> cmp = Comparator.comparing(
                    ctx -> comparable(resolve(type, ctx, o[0], routes)), Comparator.nullsFirst(Comparator.naturalOrder()));
            matched.sort(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? cmp.reversed() : cmp);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map<DynamicObjectType, DynamicObject> ctx : matched) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            Object[] row = new Object[exprs.size()];
            for (int i = 0; i < exprs.size(); i++) {
                String e = exprs.get(i);
                row[i] = isConstant(e) ? Long.valueOf(e) : resolve(type, ctx, e, routes);
            }
            rows.add(row);
        }
        return new Query(names.toArray(new String[0]), rows);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable comparable(Object v) {
        if (v == null || v instanceof Comparable) {
            return (Comparable) v;
        }
        return String.valueOf(v);
    }

    private static boolean isConstant(String expr) {
        return expr.matches("-?\\d+");
    }

    private static int depth(DynamicObjectType t) {
        int d = 0;
        for (DynamicObjectType p = t.getParentType(); p != null; p = p.getParentType()) {
            d++;
        }
        return d;
    }

    private static Route route(MainEntityType root, String path, Map<String, Route> routes) {
        return routes.computeIfAbsent(path, p -> {
            Route r = new Route();
            List<String> segs = Arrays.asList(p.split("\\."));
            DynamicObjectType cur = root;
            int i = 0;
            while (i < segs.size()) {
                DynamicObjectType c = cur.getCollection(segs.get(i));
                if (c != null) {
                    r.chain.add(c);
                    cur = c;
                    i++;
                    continue;
                }
                if (cur.getProperty(segs.get(i)) != null || "id".equalsIgnoreCase(segs.get(i))) {
                    break;
                }
                List<DynamicObjectType> owners = owner(cur, segs.get(i));
                if (owners == null) {
                    break;
                }
                r.chain.addAll(owners);
                cur = owners.get(owners.size() - 1);
            }
            r.rest = String.join(".", segs.subList(i, segs.size()));
            if (r.rest.isEmpty() && cur.isMulBasedata()) {
                r.rest = "fbasedataid";
            }
            return r;
        });
    }

    private static List<DynamicObjectType> owner(DynamicObjectType type, String field) {
        for (DynamicObjectType c : type.getCollections().values()) {
            if (c.isMulBasedata()) {
                continue;
            }
            if (c.getProperty(field) != null) {
                return new ArrayList<>(List.of(c));
            }
            List<DynamicObjectType> deeper = owner(c, field);
            if (deeper != null) {
                deeper.add(0, c);
                return deeper;
            }
        }
        return null;
    }

    private static Object resolve(MainEntityType type, Map<DynamicObjectType, DynamicObject> ctx, String path,
                                  Map<String, Route> routes) {
        Route r = route(type, path, routes);
        DynamicObject base = r.chain.isEmpty() ? ctx.get(type) : ctx.get(r.chain.get(r.chain.size() - 1));
        if (base == null) {
            return null;
        }
        Object v = r.rest.isEmpty() ? base.getPkValue() : base.get(r.rest);
        if (v == null && isBasedataId(base.getDataEntityType(), r.rest)) {
            // an empty base-data field reads as id 0, as its column holds
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    private static boolean isBasedataId(DynamicObjectType type, String rest) {
        String[] segs = rest.split("\\.");
        DynamicProperty p = type.getProperty(segs[0]);
        return p != null && p.isBasedata() && (segs.length == 1 || segs.length == 2 && "id".equalsIgnoreCase(segs[1]));
    }
}
