/*
 * Fills a missing stock type on bill entries from the groups their material belongs to. It
 * collects entries that have a material but no stock type, maps each material to its groups from
 * bd_materialgroupdetail, maps each group to a stock type from cal_bd_stocktype, and sets the
 * first match on the entry in memory. Bills whose type has no stocktype property are skipped, and
 * nothing is saved here.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料分类处理：按物料所属的物料分组填写分录的存货类别（存货类别上维护适用的物料分组）
 */
public class MaterialCategoryHandle {

    public static void handle4Bill(DynamicObject[] bills) {
        // 存货类别为空且录入了物料的分录
        List<DynamicObject> entrys = new ArrayList<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            // The stocktype property is found in each bill's own metadata, and its parent names
            // the entry collection to scan, so bill types with different entry keys are handled
            // alike.
            IDataEntityProperty stockTypeProp = EntityMetadataCache.getDataEntityType(
                    bill.getDataEntityType().getName()).findProperty("stocktype");
            if (stockTypeProp == null) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection(stockTypeProp.getParent().getName())) {
                long materialId = entry.getLong("material_id");
                // An id of 0 means the field is empty; entries that already have a stock type are
                // left alone.
                if (materialId != 0L && entry.getLong("stocktype_id") == 0L) {
                    entrys.add(entry);
                    materialIds.add(materialId);
                }
            }
        }
        // Returning early skips both queries when no entry needs filling.
        if (entrys.isEmpty()) {
            return;
        }
        // 物料 -> 物料分组
        Map<Long, Set<Long>> materialGroupsMap = new HashMap<>(16);
        Set<Long> groupIds = new HashSet<>(16);
        for (DynamicObject detail : QueryServiceHelper.query("bd_materialgroupdetail", "group,material",
                new QFilter[] {new QFilter("material", "in", materialIds)})) {
            materialGroupsMap.computeIfAbsent(detail.getLong("material"), k -> new HashSet<>(4))
                    .add(detail.getLong("group"));
            groupIds.add(detail.getLong("group"));
        }
        // No material belongs to any group, so there is nothing to map and the stock type query is
        // skipped.
        if (groupIds.isEmpty()) {
            return;
        }
        // 物料分组 -> 存货类别
        Map<Long, Long> groupStockTypeMap = new HashMap<>(16);
        for (DynamicObject stockType : QueryServiceHelper.query("cal_bd_stocktype", "id,entry.materialgroup",
                new QFilter[] {new QFilter("entry.materialgroup", "in", groupIds)})) {
            // putIfAbsent keeps the first stock type the query returns for a group, so when
            // several stock types list the same group the choice depends on row order.
            groupStockTypeMap.putIfAbsent(stockType.getLong("entry.materialgroup"), stockType.getLong("id"));
        }
        for (DynamicObject entry : entrys) {
            Set<Long> groups = materialGroupsMap.get(entry.getLong("material_id"));
            // Materials in no group keep an empty stock type.
            if (groups == null) {
                continue;
            }
            // The groups sit in a HashSet, so when a material is in several groups that each have
            // a stock type, which one wins is not fixed; the loop stops at the first group that
            // has one.
            for (Long groupId : groups) {
                Long stockTypeId = groupStockTypeMap.get(groupId);
                if (stockTypeId != null) {
                    entry.set("stocktype_id", stockTypeId);
                    break;
                }
            }
        }
    }
}
