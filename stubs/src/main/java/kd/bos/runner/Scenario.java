// The runner's scenario (plays the platform's part): stores a scenario's data as plain saves, runs its operation
// steps through the operation service and prints results and stored rows. Tests load their scenarios with it too.
package kd.bos.runner;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Store;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Scenario {
    private final JSONObject json;

    private Scenario(JSONObject json) {
        this.json = json;
    }

    /** Reads a scenario (a file path, or a class-path resource), empties the store and stores its data. */
    public static Scenario load(String path) {
        JSONObject json = JSON.parseObject(read(path));
        Store.reset();
        JSONObject ctx = json.getJSONObject("context");
        RequestContext.set(new RequestContext(ctx == null ? 1L : ctx.getLongValue("userId")));
        JSONObject data = json.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                Store.save(build(entity, data.getJSONArray(entity)));
            }
        }
        return new Scenario(json);
    }

    private static String read(String path) {
        try {
            Path file = Path.of(path);
            if (Files.exists(file)) {
                return Files.readString(file, StandardCharsets.UTF_8);
            }
            try (InputStream in = Scenario.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    throw new IllegalArgumentException("no scenario " + path);
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores records of the entity (a JSON array) as plain saves, as load does with the scenario's data. */
    public static void store(String entity, String records) {
        Store.save(build(entity, JSON.parseArray(records)));
    }

    /** Objects of the entity from scenario records (not stored); a record whose id is stored is an edit of it. */
    public static DynamicObject[] build(String entity, JSONArray records) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            DynamicObject o = new DynamicObject(type);
            long id = records.getJSONObject(i).getLongValue("id");
            if (id != 0L && QueryServiceHelper.exists(entity, id)) {
                o.markSaved();
            }
            fill(o, type, records.getJSONObject(i));
            list.add(o);
        }
        return list.toArray(new DynamicObject[0]);
    }

    private static void fill(DynamicObject o, DynamicObjectType type, JSONObject record) {
        for (Map.Entry<String, Object> e : record.entrySet()) {
            DynamicObjectType collection = type.getCollection(e.getKey());
            if (collection == null) {
                o.set(e.getKey(), e.getValue());
                continue;
            }
            DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
            for (Object item : (JSONArray) e.getValue()) {
                DynamicObject row = rows.addNew();
                if (collection.isMulBasedata()) {
                    row.set("fbasedataid", item);
                } else {
                    fill(row, collection, (JSONObject) item);
                    if (row.getInt("seq") == 0) {
                        row.set("seq", rows.size());
                    }
                }
            }
        }
    }

    /** Runs the scenario's steps and prints each result. */
    public List<OperationResult> run(PrintStream out) {
        List<OperationResult> results = new ArrayList<>();
        JSONArray steps = json.getJSONArray("run");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.containsKey("job")) {
                out.println("[" + (i + 1) + "] sch_job " + step.getString("job") + ": " + fire(step.getString("job")));
                continue;
            }
            String entity = step.getString("entity");
            String operation = step.getString("operation");
            OperateOption option = OperateOption.create();
            JSONObject vars = step.getJSONObject("option");
            if (vars != null) {
                vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
            }
            OperationResult result = step.containsKey("objects")
                    ? OperationServiceHelper.executeOperate(operation, entity, build(entity, step.getJSONArray("objects")), option)
                    : OperationServiceHelper.executeOperate(operation, entity, step.getJSONArray("ids").toArray(), option);
            out.println("[" + (i + 1) + "] " + entity + " " + operation + ": success=" + result.isSuccess()
                    + " pks=" + result.getSuccessPkIds());
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                out.println("    [" + info.getPkValue() + "] " + info.getMessage());
            }
            results.add(result);
        }
        return results;
    }

    /** Plays the scheduler: runs the stored sch_job of that number at once through the task class it names. */
    private static String fire(String number) {
        DynamicObject job = QueryServiceHelper.queryOne("sch_job", "name,classname,params", new QFilter("number", "=", number).toArray());
        if (job == null) {
            return "no such job";
        }
        JobInfo info = new JobInfo();
        info.setName(job.getString("name"));
        info.setTaskClassname(job.getString("classname"));
        info.setParams(JSON.parseObject(job.getString("params")));
        try {
            JobClient.dispatch(info);
            return "fired " + job.getString("classname");
        } catch (RuntimeException e) {
            return "failed: " + e.getMessage();
        }
    }

    /** Prints the stored rows of the scenario's "show" entities. */
    public void show(PrintStream out) {
        JSONArray show = json.getJSONArray("show");
        for (int i = 0; show != null && i < show.size(); i++) {
            String entity = show.getString(i);
            out.println(entity + ":");
            for (DynamicObject o : Store.loadAll(EntityMetadataCache.getDataEntityType(entity))) {
                out.println("  " + text(o));
            }
        }
    }

    private static String text(DynamicObject o) {
        StringBuilder sb = new StringBuilder("{id=" + o.getPkValue());
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = o.getRaw(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                if (((DynamicObjectCollection) v).isEmpty()) {
                    continue;
                }
                List<String> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(text(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject.LazyRef) {
                v = ((DynamicObject.LazyRef) v).getId();
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
            }
            if (v != null && !"".equals(v) && !"id".equals(e.getKey())) {
                sb.append(", ").append(e.getKey()).append('=').append(v);
            }
        }
        return sb.append('}').toString();
    }
}
