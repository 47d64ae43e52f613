package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料分类处理: fills the stock type (存货类别) of bill entries from the material's category.
 * A material belongs to a material group (bd_materialgroupdetail); a stock type (cal_stocktype)
 * lists the material groups it covers. Entries that already carry a stock type are left as they
 * are. Works in memory; the calling operation stores the bills.
 */
public class MaterialCategoryHandle {

    private static final String STOCKTYPE = "stocktype";

    public static void handle4Bill(DynamicObject[] bills) {
        if (bills == null || bills.length < 1) {
            return;
        }
        // The entry that holds the stock type differs per bill (entryentity, entry).
        IDataEntityProperty stockTypeProp = EntityMetadataCache.getDataEntityType(bills[0].getDataEntityType().getName()).findProperty(STOCKTYPE);
        if (stockTypeProp == null) {
            return;
        }
        String entryKey = stockTypeProp.getParent().getName();
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                if (entry.getLong(STOCKTYPE + "_id") == 0L && entry.getLong("material_id") != 0L) {
                    materialIds.add(entry.getLong("material_id"));
                }
            }
        }
        if (materialIds.isEmpty()) {
            return;
        }
        //物料 -> 物料分类
        Map<Long, Long> materialGroupMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material,group",
                new QFilter[]{new QFilter("material", "in", materialIds)})) {
            materialGroupMap.putIfAbsent(row.getLong("material"), row.getLong("group"));
        }
        if (materialGroupMap.isEmpty()) {
            return;
        }
        //物料分类 -> 存货类别
        Map<Long, Long> groupStockTypeMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_stocktype", "id,entryentity.materialgroup as materialgroup",
                new QFilter[]{new QFilter("entryentity.materialgroup", "in", new HashSet<>(materialGroupMap.values()))})) {
            groupStockTypeMap.putIfAbsent(row.getLong("materialgroup"), row.getLong("id"));
        }
        if (groupStockTypeMap.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> stockTypes = new HashMap<>(16);
        for (DynamicObject stockType : BusinessDataServiceHelper.load(new HashSet<>(groupStockTypeMap.values()).toArray(),
                EntityMetadataCache.getDataEntityType("cal_stocktype"))) {
            stockTypes.put(stockType.getPkValue(), stockType);
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                if (entry.getLong(STOCKTYPE + "_id") != 0L) {
                    continue;
                }
                Long stockTypeId = groupStockTypeMap.get(materialGroupMap.get(entry.getLong("material_id")));
                if (stockTypeId != null) {
                    entry.set(STOCKTYPE, stockTypes.get(stockTypeId));
                }
            }
        }
    }
}
