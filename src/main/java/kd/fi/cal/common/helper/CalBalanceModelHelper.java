package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * 余额表模型帮助类
 */
public class CalBalanceModelHelper {

    /**
     * 余额表（cal_bal）的全部维度字段：基础资料和文本字段的标识
     */
    public static Set<String> getAllDimField() {
        Set<String> dimFields = new HashSet<>(16);
        for (Map.Entry<String, IDataEntityProperty> field : EntityMetadataCache.getDataEntityType("cal_bal").getAllFields().entrySet()) {
            if (field.getValue() instanceof BasedataProp || field.getValue() instanceof TextProp) {
                dimFields.add(field.getKey());
            }
        }
        return dimFields;
    }
}
