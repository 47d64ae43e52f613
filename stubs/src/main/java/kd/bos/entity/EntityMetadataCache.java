// Stand-in for the platform type: builds entity metadata from the module's metadata/<entity>.json files and keeps it.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::build);
    }

    /** A type holding only the given header properties (and the entries they name). */
    public static DynamicObjectType getSubDataEntityType(String entityNumber, List<String> propertyKeys) {
        MainEntityType full = getDataEntityType(entityNumber);
        MainEntityType sub = new MainEntityType(entityNumber);
        sub.define(full.getDisplayName().toString(), full.getTable(), full.getPkColumn(), null, false, null);
        for (String key : propertyKeys) {
            DynamicProperty p = full.getProperty(key);
            if (p != null) {
                sub.addProperty(p);
            }
            DynamicObjectType c = full.getCollection(key);
            if (c != null) {
                sub.addCollection(c);
            }
        }
        return sub;
    }

    /** The numbers of all entities that have a metadata file. */
    public static List<String> getEntityNumbers() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    for (String f : files == null ? new String[0] : files) {
                        if (f.endsWith(".json")) {
                            names.add(f.substring(0, f.length() - 5));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    private static MainEntityType build(String number) {
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new KDBizException("No metadata for entity " + number);
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = "basedata".equals(json.getString("type")) ? new BasedataEntityType(number) : new MainEntityType(number);
        type.define(json.getString("name"), json.getString("table"), "fid", null, false, null);
        type.setMainOrg(json.getString("mainOrg"));
        type.setOperations(json.getJSONObject("operations"));
        addFields(type, json.getJSONObject("fields"));
        addEntries(type, json.getJSONObject("entries"), 1);
        return type;
    }

    private static void addEntries(DynamicObjectType parent, JSONObject entries, int level) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            EntryType entry = new EntryType(key);
            entry.define(e.getString("name"), e.getString("table"), level == 1 ? "fentryid" : "fdetailid",
                    level == 1 ? "fid" : "fentryid", false, parent);
            DynamicProperty seq = new DynamicProperty();
            seq.define("seq", "integer", null, "fseq", null, null, entry);
            entry.addProperty(seq);
            addFields(entry, e.getJSONObject("fields"));
            addEntries(entry, e.getJSONObject("entries"), level + 1);
            parent.addCollection(entry);
        }
    }

    private static void addFields(DynamicObjectType owner, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            JSONObject obj = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String typeText = spec instanceof JSONObject ? obj.getString("type") : String.valueOf(spec);
            String[] parts = typeText.trim().split("\\s+");
            String kind = parts[0];
            String ref = parts.length > 1 ? parts[1] : null;
            boolean idColumn = Arrays.asList("basedata", "mulbasedata", "parentbasedata", "flex").contains(kind);
            String column = obj.getString("column") != null ? obj.getString("column")
                    : "f" + key.toLowerCase(Locale.ROOT) + (idColumn ? "id" : "");
            List<String> items = obj.getJSONArray("items") == null ? null : obj.getJSONArray("items").toJavaList(String.class);
            DynamicProperty p = newProperty(kind);
            p.define(key, kind, ref, column, obj.getString("name"), items, owner);
            owner.addProperty(p);
            if ("mulbasedata".equals(kind)) {
                EntryType mul = new EntryType(key);
                mul.define(obj.getString("name"), owner.getTable() + "_" + key.toLowerCase(Locale.ROOT), "fpkid", owner.getPkColumn(), true, owner);
                DynamicProperty target = new BasedataProp();
                target.define("fbasedataid", "basedata", ref, "fbasedataid", null, null, mul);
                mul.addProperty(target);
                owner.addCollection(mul);
            }
        }
    }

    private static DynamicProperty newProperty(String kind) {
        switch (kind) {
            case "text":
            case "multilang":
                return new TextProp();
            case "basedata":
                return new BasedataProp();
            case "flex":
                return new FlexProp();
            case "parentbasedata":
                return new ParentBasedataProp();
            case "mulcombo":
                return new MulComboProp();
            default:
                return new DynamicProperty();
        }
    }
}
