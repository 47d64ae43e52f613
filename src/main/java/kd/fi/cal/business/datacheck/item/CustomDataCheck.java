/*
 * Runs a user-defined check item: the business object named by the item's bizobject is queried
 * with the item's saved filter, and every returned row is reported as an exception. check resolves
 * the entity type, getSelectFields turns the expmsgfields list into a select string, and getFilter
 * turns the serialized condition into a QFilter.
 */
package kd.fi.cal.business.datacheck.item;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 自定义检查项（过滤条件方式）：按检查项的过滤条件查询业务对象，命中的每一行都是异常数据。
 */
public class CustomDataCheck implements IDataCheck {

    private static final String BIZOBJECT = "bizobject";
    private static final String CUSTOMFILTER = "customfilter_tag";
    private static final String EXPMSGFIELDS = "expmsgfields";

    @Override
    public DynamicObjectCollection check(DynamicObject checkItem) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(checkItem.getDynamicObject(BIZOBJECT).getString("number"));
        String selectFields = getSelectFields(checkItem, entityType);
        QFilter filter = getFilter(checkItem, entityType);
        // A null filter means neither filter rows nor an expression produced a condition, and the
        // query then runs with no condition.
        return QueryServiceHelper.query(entityType.getName(), selectFields, filter == null ? null : filter.toArray());
    }

    /**
     * 过滤条件行与表达式合并；表达式中的分录字段补上分录标识前缀。
     */
    private QFilter getFilter(DynamicObject checkItem, MainEntityType entityType) {
        CRCondition condition = SerializationUtils.fromJsonString(checkItem.getString(CUSTOMFILTER), CRCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition.getFilterCondition());
        filterBuilder.buildFilter();
        QFilter filter = filterBuilder.getQFilter();
        String expression = condition.getExpression();
        if (expression != null && !"".equals(expression.trim())) {
            StringBuilder newExpression = new StringBuilder();
            // The expression is split on single spaces; a token is rewritten only when its text up
            // to the first dot names a property whose parent is an entry. Example: with qty on
            // entry billentry, "qty > 0" becomes "billentry.qty > 0", while ">" and "0" find no
            // property and pass through unchanged.
            for (String subExpress : expression.trim().split(" ")) {
                IDataEntityProperty property = entityType.findProperty(subExpress.split("\\.")[0]);
                if (property != null && property.getParent() instanceof EntryType) {
                    subExpress = ((EntryType) property.getParent()).getName() + "." + subExpress;
                }
                newExpression.append(subExpress).append(' ');
            }
            QFilter expressFilter = QFilter.of(newExpression.toString().trim(), new Object[0]);
            // The expression is ANDed onto the filter-row condition, so a row must meet both.
            if (filter != null) {
                filter.and(expressFilter);
            } else {
                filter = expressFilter;
            }
        }
        return filter;
    }

    /**
     * id 加异常内容描述字段；基础资料取名称属性并以字段标识为别名，弹性域字段不取。
     */
    private String getSelectFields(DynamicObject checkItem, MainEntityType entityType) {
        StringBuilder selectBuilder = new StringBuilder();
        for (String field : checkItem.getString(EXPMSGFIELDS).split(",")) {
            DynamicProperty property = entityType.getProperty(field);
            if (property instanceof FlexProp) {
                continue;
            }
            // Example: expmsgfields "billno,material,qty" with material a base data field whose
            // name property is name gives "id,billno,material.name as material,qty".
            if (property instanceof BasedataProp) {
                String nameProperty = ((RefEntityType) ((BasedataProp) property).getDynamicComplexPropertyType()).getNameProperty();
                selectBuilder.append(field).append('.').append(nameProperty).append(" as ").append(field).append(',');
            } else {
                selectBuilder.append(field).append(',');
            }
        }
        // id always leads the select list; the trailing comma left by the loop goes through
        // CommonUtils.trimComma.
        return "id," + CommonUtils.trimComma(selectBuilder.toString());
    }
}
