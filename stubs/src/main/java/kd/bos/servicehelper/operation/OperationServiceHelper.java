// Stand-in for the platform's operation service: runs an operation of an entity as its metadata binds it:
// plug-ins and their events, validators, the operation type's built-in action, in one transaction.
package kd.bos.servicehelper.operation;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.store.Store;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        return run(opKey, entity, null, objects, option);
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        return run(opKey, entity, pks, null, option);
    }

    private static OperationResult run(String opKey, String entity, Object[] pks, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONObject op = type.getOperations().getJSONObject(opKey);
        if (op == null) {
            result.setSuccess(false);
            result.addErrorInfo(new OperateErrorInfo(null, "Entity " + entity + " has no operation " + opKey));
            return result;
        }
        String opType = op.getString("type") == null ? opKey : op.getString("type");
        Map<String, Object> meta = new HashMap<>();
        meta.put("type", opType);
        meta.put("key", opKey);
        meta.put("name", op.getString("name"));
        TXHandle tx = null;
        Savepoint savepoint = null;
        try {
            List<AbstractOperationServicePlugIn> plugins = create(op.getJSONArray("plugins"));
            for (AbstractOperationServicePlugIn p : plugins) {
                p.initialize(type, meta, opt, result);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }
            // This stub ignores the fields that plug-ins add in onPreparePropertys and loads whole
            // objects by id, whereas the platform loads only the fields the operation and its
            // plug-ins ask for.
            DynamicObject[] data = objects != null ? objects
                    : Store.load(type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onAddValidators(add);
            }
            List<AbstractValidator> validators = new ArrayList<>(add.getValidators());
            validators.addAll(create(op.getJSONArray("validators")));
            Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
            for (AbstractValidator v : validators) {
                List<ExtendedDataEntity> batch = new ArrayList<>();
                for (int i = 0; i < data.length; i++) {
                    if (!failed.contains(data[i])) {
                        batch.add(new ExtendedDataEntity(data[i], i));
                    }
                }
                v.setDataEntities(batch.toArray(new ExtendedDataEntity[0]));
                // A plug-in may have configured its validator itself; only what it left open is filled in.
                v.setOption(v.getOption() == null ? opt : v.getOption());
                v.setEntityType(v.getEntityType() == null ? type : v.getEntityType());
                v.setEntityKey(v.getEntityKey() == null ? entity : v.getEntityKey());
                v.setOperateKey(v.getOperateKey() == null ? opKey : v.getOperateKey());
                v.setOperateType(v.getOperateType() == null ? opType : v.getOperateType());
                v.setOperationName(v.getOperationName() == null ? op.getString("name") : v.getOperationName());
                v.validate();
                for (Object[] m : v.getMessages()) {
                    DynamicObject o = ((ExtendedDataEntity) m[0]).getDataEntity();
                    failed.add(o);
                    result.addErrorInfo(new OperateErrorInfo(o.getPkValue(), (String) m[1]));
                }
            }
            List<DynamicObject> valid = new ArrayList<>();
            for (DynamicObject o : data) {
                if (!failed.contains(o)) {
                    valid.add(o);
                }
            }
            DynamicObject[] entities = valid.toArray(new DynamicObject[0]);
            if (entities.length == 0) {
                result.setSuccess(data.length == 0 && result.getAllErrorOrValidateInfo().isEmpty());
                return result;
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(new BeforeOperationArgs(entities));
            }
            boolean outer = !TX.isActive();
            tx = TX.begin();
            if (!outer) {
                savepoint = Store.connection().setSavepoint();
            }
            if ("audit".equals(opType)) {
                // The auditor and audit date are on the bills before the plug-ins' transaction steps read them.
                setAll(type, entities, "auditor", UserServiceHelper.getCurrentUserId());
                setAll(type, entities, "auditdate", TimeServiceHelper.now());
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, entities));
            }
            builtIn(opType, type, entities);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(new EndOperationTransactionArgs(opKey, entities));
            }
            TXHandle done = tx;
            tx = null;
            done.close();
            for (DynamicObject o : entities) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(new AfterOperationArgs(entities));
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onReturnOperation(new ReturnOperationArgs(result));
            }
        } catch (RuntimeException | SQLException e) {
            if (tx != null) {
                rollback(tx, savepoint);
            }
            if (!(e instanceof KDBizException)) {
                e.printStackTrace();
            }
            result.getSuccessPkIds().clear();
            result.setSuccess(false);
            result.addErrorInfo(new OperateErrorInfo(null, e.getMessage()));
        }
        return result;
    }

    private static void rollback(TXHandle tx, Savepoint savepoint) {
        try {
            if (savepoint != null) {
                Connection c = Store.connection();
                c.rollback(savepoint);
            } else {
                tx.markRollback();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            tx.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> create(JSONArray classNames) {
        List<T> list = new ArrayList<>();
        if (classNames != null) {
            for (Object name : classNames) {
                try {
                    list.add((T) Class.forName(String.valueOf(name)).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + name, e);
                }
            }
        }
        return list;
    }

    /** The built-in action of the operation type. */
    private static void builtIn(String opType, MainEntityType type, DynamicObject[] entities) {
        String status = type.getProperty("billstatus") != null ? "billstatus" : type.getProperty("status") != null ? "status" : null;
        switch (opType) {
            case "save":
                for (DynamicObject o : entities) {
                    if (status != null && (o.getString(status) == null || o.getString(status).isEmpty())) {
                        o.set(status, "A");
                    }
                }
                break;
            case "submit":
                setAll(type, entities, status, "B");
                break;
            case "unsubmit":
                setAll(type, entities, status, "A");
                break;
            case "audit":
                setAll(type, entities, status, "C");
                break;
            case "unaudit":
                setAll(type, entities, status, "A");
                setAll(type, entities, "auditor", null);
                setAll(type, entities, "auditdate", null);
                break;
            case "delete":
                List<Long> ids = new ArrayList<>();
                for (DynamicObject o : entities) {
                    ids.add(Store.toLong(o.getPkValue()));
                }
                Store.deleteRows(type, ids);
                return;
            case "enable":
                setAll(type, entities, "enable", "1");
                break;
            case "disable":
                setAll(type, entities, "enable", "0");
                break;
            // Any other operation type has no built-in action in this stub, so nothing is changed
            // or saved here, whereas the platform runs that type's own action.
            default:
                return;
        }
        Store.save(entities);
    }

    /** Sets the field on every entity; a field the entity does not declare is skipped. */
    private static void setAll(MainEntityType type, DynamicObject[] entities, String field, Object value) {
        if (field != null && type.getProperty(field) != null) {
            for (DynamicObject o : entities) {
                o.set(field, value);
            }
        }
    }
}
