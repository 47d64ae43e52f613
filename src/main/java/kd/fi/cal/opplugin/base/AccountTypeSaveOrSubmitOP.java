/*
 * Operation plugin base that watches one entry field, named by getMainKey as "entry.field", across
 * a save or submit. onPreparePropertys loads every field of the main entity.
 * beginOperationTransaction reads the stored bills and records each entry's old value.
 * endOperationTransaction compares the saved entries with that snapshot and, for each calculation
 * range, groups the materials of changed entries by their new value and passes each group to a
 * write-back helper. Both transaction hooks share the snapshot map, so they must run in that order
 * on the same plugin instance.
 */
package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料科目类型/核算维度保存提交插件基类：分录主字段（getMainKey）相对数据库中已保存的值发生变更时，
 * 把新值回写到当前期间起的核算成本记录和成本调整单分录中。
 */
public abstract class AccountTypeSaveOrSubmitOP extends AbstractOperationServicePlugIn {

    /**
     * 保存前数据库中各分录主字段的值：分录ID → 值（基础资料为其ID）
     */
    private final Map<Long, Object> oldEntryValues = new HashMap<>(16);

    /**
     * 分录主字段，如 entry.caldimension
     */
    public abstract String getMainKey();

    /**
     * 主实体标识
     */
    public abstract String getMainEntityName();

    /**
     * Adding all field keys makes the watched field, material, material group and calrange
     * available on the bills being operated on.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getMainEntityName());
        e.getFieldKeys().addAll(entityType.getAllFields().keySet());
    }

    /**
     * 记录数据库中已保存的分录主字段值，保存后据此找出发生变更的分录。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<Object> pks = new ArrayList<>(16);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Bills with id 0 have nothing stored yet, so their entries never enter the snapshot
            // and are skipped after the save.
            if (dataEntity.getLong("id") != 0L) {
                pks.add(dataEntity.getPkValue());
            }
        }
        if (pks.isEmpty()) {
            return;
        }
        String entryKey = getEntryKey();
        String fieldKey = getFieldKey();
        // The bills are loaded from the database rather than taken from the operated objects, so
        // the snapshot holds the values from before this save.
        DynamicObject[] stored = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(getMainEntityName()));
        for (DynamicObject bill : stored) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                // Base-data values are reduced to their id, so the later equals comparison is
                // between ids.
                oldEntryValues.put(entry.getLong("id"), getCompareValue(entry.get(fieldKey)));
            }
        }
    }

    /**
     * 保存后，把主字段发生变更的分录按核算范围、新值汇总物料，回写核算成本记录和成本调整单。
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String entryKey = getEntryKey();
        String fieldKey = getFieldKey();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObject calrange = dataEntity.getDynamicObject("calrange");
            // Bills without a calculation range are skipped entirely.
            if (calrange == null) {
                continue;
            }
            // 新值 → 物料集合
            Map<Object, Set<Long>> value_materials = new HashMap<>(16);
            for (DynamicObject entry : dataEntity.getDynamicObjectCollection(entryKey)) {
                long entryId = entry.getLong("id");
                // Entries added in this save have no snapshot and are ignored, so only edits of
                // existing entries lead to a write-back.
                if (!oldEntryValues.containsKey(entryId)) {
                    continue;
                }
                Object newValue = getCompareValue(entry.get(fieldKey));
                // A null new value or an unchanged value leads to nothing. With old base-data id 7
                // and new id 9, the entry counts as changed and is grouped under key 9.
                if (newValue == null || newValue.equals(oldEntryValues.get(entryId))) {
                    continue;
                }
                Set<Long> materials = value_materials.computeIfAbsent(newValue, k -> new HashSet<>(16));
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject materialgroup = entry.getDynamicObject("materialgroup");
                // The material takes precedence over the material group. An entry with neither
                // still registers its new value with an empty material set.
                if (material != null) {
                    materials.add(material.getLong("id"));
                } else if (materialgroup != null) {
                    materials.addAll(getGroupMaterials(materialgroup));
                }
            }
            if (value_materials.isEmpty()) {
                continue;
            }
            // One write-back call is made per distinct new value of this bill, using the
            // calrange's cost account and the calrange id.
            long costAccountId = calrange.getLong("costaccount.id");
            for (Map.Entry<Object, Set<Long>> valueEntry : value_materials.entrySet()) {
                Object newValue = valueEntry.getKey();
                // A Long new value goes to the calculation-dimension write-back; any other type is
                // passed as text to the account-type write-back.
                if (newValue instanceof Long) {
                    WriteBackCostRecordAccTypeHelper.writeBack4CaldimensionChanged(costAccountId, calrange.getLong("id"),
                            valueEntry.getValue(), (Long) newValue);
                } else {
                    WriteBackCostRecordAccTypeHelper.writeBack4AccountTypeChanged(costAccountId, calrange.getLong("id"),
                            valueEntry.getValue(), newValue.toString());
                }
            }
        }
    }

    /**
     * 物料分类及其所有下级分类中的物料
     */
    private Set<Long> getGroupMaterials(DynamicObject materialgroup) {
        Set<Long> groupIds = new HashSet<>(16);
        groupIds.add(materialgroup.getLong("id"));
        DynamicObject group = QueryServiceHelper.queryOne("bd_materialgroup", "longnumber",
                new QFilter[] {new QFilter("id", "=", materialgroup.getLong("id"))});
        // If the group record is not found, only the group's own id is used for the detail lookup.
        if (group != null) {
            // 长编码分隔符取自物料分类的上级字段
            String longNumberDLM = ((ParentBasedataProp) EntityMetadataCache.getDataEntityType("bd_materialgroup")
                    .getProperty("parent")).getLongNumberDLM();
            // Descendants are found by long-number prefix plus the delimiter. For group 01 and
            // delimiter '.', the pattern 01.% takes 01.02 and 01.02.05 but not 010.
            QFilter sonFilter = new QFilter("longnumber", "like", group.getString("longnumber") + longNumberDLM + "%");
            try (DataSet sons = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroup", "id",
                    sonFilter.toArray(), null)) {
                for (Row row : sons) {
                    groupIds.add(row.getLong("id"));
                }
            }
        }
        Set<Long> materials = new HashSet<>(16);
        // Materials are read from the group-detail table for the group and all its descendants.
        // The try blocks close each DataSet.
        try (DataSet details = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail", "material",
                new QFilter("group", "in", groupIds).toArray(), null)) {
            for (Row row : details) {
                materials.add(row.getLong("material"));
            }
        }
        return materials;
    }

    private Object getCompareValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value;
    }

    private String getEntryKey() {
        // getMainKey must contain a dot. "entry.caldimension" gives "entry" here and
        // "caldimension" below; a key without a dot makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        return getMainKey().substring(0, getMainKey().indexOf('.'));
    }

    private String getFieldKey() {
        return getMainKey().substring(getMainKey().indexOf('.') + 1);
    }
}
