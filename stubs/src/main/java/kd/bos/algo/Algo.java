// Stand-in for the platform type: builds data sets from queries.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.orm.store.Query;

public abstract class Algo {
    public static Algo create(String algoKey) {
        return new Algo() {
        };
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    /** All rows of all inputs, one after the other. */
    public DataSet createDataSet(OrmInput[] inputs) {
        String[] columns = new String[0];
        List<Object[]> rows = new ArrayList<>();
        for (OrmInput in : inputs) {
            Query q = Query.run(in.getEntity(), in.getSelectFields(), in.getFilters(), null, 0);
            columns = q.columns;
            rows.addAll(q.rows);
        }
        return new MemDataSet(columns, rows);
    }
}
