/*
 * Rejects calculation ranges (cal_bd_calrange) whose cost account plus entry dimension values
 * repeat, first among the selected records and then against saved records. validate runs
 * doInnerValidate over the whole selection and collects the ids of every selected record. It then
 * calls doValidate for each record the first pass did not flag, passing those ids so the database
 * query skips rows that are being saved in the same batch. Both passes treat as dimensions the
 * fields whose parent is an EntryType, and both pass entry values through getCompareValue before
 * building comparison strings.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 核算范围查重验证器
 */
public class CalRangeDuplicateValidator extends AbstractValidator {

    /**
     * 核算范围查重
     * 字段：成本账簿、分录维度
     */
    @Override
    public void validate() {
        // 校验界面是否重复
        Set<ExtendedDataEntity> errDataEntities = doInnerValidate();
        // 查询数据库是否重复
        // 收集当前核算范围ID
        Set<Long> curCalrangeIds = new HashSet<>(16);
        // The ids are gathered before any database check so that each query can exclude every
        // record in this batch, since the batch was already compared with itself in memory.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            curCalrangeIds.add(info.getLong("id"));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A record flagged by the in-memory pass gets no database check, so it reports only
            // the batch-level message.
            if (errDataEntities != null && errDataEntities.contains(dataEntity)) {
                continue;
            }
            doValidate(dataEntity, curCalrangeIds);
        }
    }

    /**
     * 当前所选数据间的核算范围重复校验
     */
    private Set<ExtendedDataEntity> doInnerValidate() {
        // The field list of cal_bd_calrange decides which entry columns take part in each
        // comparison key.
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType("cal_bd_calrange");
        Set<ExtendedDataEntity> entitySet = new HashSet<>();
        // dupSet holds the keys of records accepted earlier in the loop, and entitySet collects
        // the flagged records that are returned to validate.
        Set<String> dupSet = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (entitySet.contains(dataEntity)) {
                continue;
            }
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject costAccount = info.getDynamicObject("costaccount");
            // 取分录
            DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
            // 取实体内所有的字段
            Map<String, IDataEntityProperty> fieldsMap = bizEntityType.getAllFields();
            Set<String> keySet = fieldsMap.keySet();
            String[] keys = keySet.toArray(new String[0]);
            // 拼接核算范围比较字符串
            if (coll.size() > 0) {
                // valueSet holds only this record's own entry keys, so a repeat inside one record
                // gives a different message from a repeat against another selected record.
                Set<String> valueSet = new HashSet<>();
                for (DynamicObject entry : coll) {
                    // Each key starts with the cost account primary key and appends entry values
                    // with no separator; e.g. account 10 with a base data value of pk 5 and text
                    // "A" gives "105A".
                    StringBuilder sBuilder = new StringBuilder(costAccount.getPkValue().toString());
                    // 遍历分录维度字段
                    for (String key : keys) {
                        // 去非分录维度字段
                        if (!(fieldsMap.get(key).getParent() instanceof EntryType)) {
                            continue;
                        }
                        Object value = entry.get(key);
                        sBuilder.append(getCompareValue(key, value, fieldsMap));
                    }
                    String valueStr = sBuilder.toString();
                    // A key seen twice in the same record reports message 0, and checking stops at
                    // the first repeat.
                    if (valueSet.contains(valueStr)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前核算范围存在相同的分录维度，请检查。",
                                "CalRangeDuplicateValidator_0", "fi-cal-opplugin", new Object[0]));
                        entitySet.add(dataEntity);
                        // Clearing before the break keeps a rejected record's keys out of dupSet,
                        // so later records are compared only with accepted ones.
                        valueSet.clear();
                        break;
                    }
                    // A key already added by an earlier accepted record means two selected records
                    // share a cost account and dimensions, and the later record is the one
                    // flagged.
                    if (dupSet.contains(valueStr)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("与选择的其他数据存在相同的“成本账簿+分录维度”，请检查。",
                                "CalRangeDuplicateValidator_1", "fi-cal-opplugin", new Object[0]));
                        entitySet.add(dataEntity);
                        valueSet.clear();
                        break;
                    }
                    valueSet.add(valueStr);
                }
                dupSet.addAll(valueSet);
            } else {
                // 分录字段为空
                String valueStr = costAccount.getPkValue().toString();
                if (dupSet.contains(valueStr)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("与选择的其他数据存在相同的成本账簿+空分录，请检查。",
                            "CalRangeDuplicateValidator_2", "fi-cal-opplugin", new Object[0]));
                    entitySet.add(dataEntity);
                } else {
                    dupSet.add(valueStr);
                }
            }
        }
        return entitySet;
    }

    /**
     * 与数据库比较
     */
    private void doValidate(ExtendedDataEntity dataEntity, Set<Long> curCalrangeIds) {
        DynamicObject info = dataEntity.getDataEntity();
        // 取成本账簿
        DynamicObject costAccount = info.getDynamicObject("costaccount");
        long costaccId = costAccount.getLong("id");
        // 取实体内所有的字段
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType("cal_bd_calrange");
        Map<String, IDataEntityProperty> fieldsMap = bizEntityType.getAllFields();
        Set<String> keySet = fieldsMap.keySet();
        String[] keys = keySet.toArray(new String[0]);
        // Builds the select list "entry.<field>," for each entry dimension field; the trailing
        // comma lets "number" be appended in the query call.
        StringBuilder rangeSelSb = new StringBuilder();

        for (Map.Entry<String, IDataEntityProperty> entry : fieldsMap.entrySet()) {
            String key = entry.getKey();
            // 去非分录维度字段
            if (!(entry.getValue().getParent() instanceof EntryType)) {
                continue;
            }
            rangeSelSb.append("entry.").append(key).append(",");
        }
        // 查询数据库的核算范围
        QFilter q = new QFilter("id", "<>", info.getPkValue());
        q.and("costaccount", "=", costaccId);
        q.and("id", "not in", curCalrangeIds);
        DataSet calRangeDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_calrange",
                rangeSelSb + "number", new QFilter[] {q}, null);
        // 拼接分录维度
        Set<String> calRangeSet = new HashSet<>(256);
        Map<String, String> calRange4Num = new HashMap<>(256);
        try (calRangeDs) {
            // Each row carries one set of entry values and the range number, and becomes a key
            // with "|" after each value, the same format built for the current entries below.
            for (Row row : calRangeDs) {
                StringBuilder calrangeSb = new StringBuilder();
                // This walks fieldsMap in the same order as the keys array used for the current
                // entries, which keeps the stored and current keys aligned field by field.
                for (Map.Entry<String, IDataEntityProperty> entry : fieldsMap.entrySet()) {
                    String key = entry.getKey();
                    IDataEntityProperty entityPro = entry.getValue();
                    // 去非分录维度字段
                    if (!(entityPro.getParent() instanceof EntryType)) {
                        continue;
                    }
                    // 处理基础资料字段
                    if (entityPro instanceof BasedataProp) {
                        calrangeSb.append(row.getLong("entry." + key)).append("|");
                    } else if (entityPro instanceof TextProp) {
                        calrangeSb.append(row.getString("entry." + key)).append("|");
                    }
                }
                String calrangeStr = calrangeSb.toString();
                calRangeSet.add(calrangeStr);
                // If several saved rows give the same key, the number from the last row read is
                // the one shown in the message.
                calRange4Num.put(calrangeStr, row.getString("number"));
            }
        }
        DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
        // 判断分录是否为空
        // 不为空提示具体行
        if (coll.size() > 0) {
            // When nothing is stored on this cost account, no entry can match, so the row loop is
            // skipped.
            if (calRangeSet.isEmpty()) {
                return;
            }
            // i counts entries from zero and is shown as i + 1, so a match on the second entry
            // reports row 2.
            int i = 0;
            for (DynamicObject entry : coll) {
                StringBuilder verifyCurSb = new StringBuilder();
                for (String key : keys) {
                    // 去非分录维度字段
                    if (!(fieldsMap.get(key).getParent() instanceof EntryType)) {
                        continue;
                    }
                    Object value = entry.get(key);
                    // Unlike the in-memory pass, each value is followed by "|"; e.g. an unset base
                    // data field and text "A" give "0|A|".
                    verifyCurSb.append(getCompareValue(key, value, fieldsMap)).append("|");
                }
                String curRangeStr = verifyCurSb.toString();
                // Every matching entry adds its own message, because the loop does not stop at the
                // first match.
                if (calRangeSet.contains(curRangeStr)) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%1$s行，系统已存在相同成本账簿与分录维度的核算范围，编码：%2$s。",
                                    "CalRangeDuplicateValidator_6", "fi-cal-opplugin", new Object[0]), i + 1,
                                    calRange4Num.get(curRangeStr)));
                }
                i++;
            }
        } else {
            // 分录为空，提示分录维度为空
            // 查询是否存在同成本账簿分录维度为空的获取单据编号
            DynamicObject[] existColl = BusinessDataServiceHelper.load("cal_bd_calrange", "number,entry.id",
                    new QFilter[] {q});
            if (existColl.length > 0) {
                for (DynamicObject existInfo : existColl) {
                    DynamicObjectCollection entryColl = existInfo.getDynamicObjectCollection("entry");
                    // Only a saved range that also has no entries counts as a duplicate of a range
                    // with no entries.
                    if (entryColl == null || entryColl.size() == 0) {
                        this.addErrorMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("系统已存在相同成本账簿且空分录的核算范围，编码为%1$s。",
                                                "CalRangeDuplicateValidator_5", "fi-cal-opplugin", new Object[0]),
                                        existInfo.get("number")));
                        // 提示一次即可，跳出循环
                        return;
                    }
                }
            }
        }
    }

    /**
     * 获取需比较的维度
     */
    private Object getCompareValue(String key, Object value, Map<String, IDataEntityProperty> fieldsMap) {
        // Base data values become their primary key, or 0 when unset, and empty text becomes a
        // single space; any other value is returned unchanged.
        Object newValue = value;
        // 处理基础资料字段
        if (fieldsMap.get(key) instanceof BasedataProp) {
            if (value != null) {
                newValue = ((DynamicObject)value).getPkValue();
            } else {
                newValue = 0;
            }
        }
        // 文本字段
        if (fieldsMap.get(key) instanceof TextProp) {
            // The cast requires a TextProp value to be a String or null.
            if (StringUtils.isEmpty((String)value)) {
                newValue = " ";
            }
        }
        return newValue;
    }
}
