// Stand-in for the platform type: a query to read into a data set.
package kd.bos.algo.input;

import kd.bos.orm.query.QFilter;

public class OrmInput {
    private final String entity;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entity, String selectFields, QFilter[] filters) {
        this.entity = entity;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getEntity() {
        return entity;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
