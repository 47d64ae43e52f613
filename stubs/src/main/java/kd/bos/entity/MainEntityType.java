// Stand-in for the platform type: the metadata of a bill or base-data entity, read from metadata/<entity>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private String mainOrg;
    private JSONObject operations = new JSONObject();

    public MainEntityType(String name) {
        super(name);
    }

    void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    void setOperations(JSONObject operations) {
        this.operations = operations == null ? new JSONObject() : operations;
    }

    /** The operations of the metadata file: key → {type, plugins, validators}. */
    public JSONObject getOperations() {
        return operations;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    /** Every field of the header, its entries and sub-entries, keyed by bare key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (DynamicProperty p : type.getProperties().values()) {
            // the entry row number is no field
            if (!(type instanceof EntryType && "seq".equals(p.getName()))) {
                all.putIfAbsent(p.getName(), p);
            }
        }
        for (DynamicObjectType c : type.getCollections().values()) {
            if (!c.isMulBasedata()) {
                collect(c, all);
            }
        }
    }

    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        for (DynamicObjectType c : type.getCollections().values()) {
            IDataEntityProperty found = c.isMulBasedata() ? null : find(c, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
