// Stand-in for the platform type: SQL text with bound parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... values) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(fragment);
        Collections.addAll(params, values);
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        append(column + " IN (" + (values.length == 0 ? "NULL" : String.join(",", Collections.nCopies(values.length, "?"))) + ")", values);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}
