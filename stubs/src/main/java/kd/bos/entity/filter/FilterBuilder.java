// Stand-in for the platform's filter builder: turns a FilterCondition into a QFilter on an entity.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    /**
     * The rows are joined with AND; entry fields get their entry key as prefix. A field that the
     * entity does not have makes the condition invalid.
     */
    public void buildFilter() {
        qFilter = null;
        if (filterCondition == null || filterCondition.getFilterRow() == null) {
            return;
        }
        for (FilterCondition.FilterRow row : filterCondition.getFilterRow()) {
            String fieldName = row.getFieldName();
            IDataEntityProperty property = fieldName == null ? null : entityType.findProperty(fieldName.split("\\.")[0]);
            if (property == null) {
                throw new IllegalArgumentException("Unknown field " + fieldName + " of " + entityType.getName());
            }
            if (property.getParent() instanceof EntryType) {
                fieldName = ((EntryType) property.getParent()).getName() + "." + fieldName;
            }
            QFilter rowFilter = new QFilter(fieldName, row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? rowFilter : qFilter.and(rowFilter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
