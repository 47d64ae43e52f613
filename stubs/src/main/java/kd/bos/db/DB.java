// Stand-in for the platform type: plain SQL on the store's tables.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.orm.store.Store;

public class DB {
    /**
     * The route argument is ignored here, and true is returned whatever the statement does; the
     * platform's DB runs each statement on the database its route names.
     */
    public static boolean execute(DBRoute route, String sql) {
        Store.execute(sql, Collections.emptyList());
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        Store.execute(sql.getSql(), sql.getParams());
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            counts[i] = Store.execute(sql, Arrays.asList(params.get(i)));
        }
        return counts;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        List<String> labels = new ArrayList<>();
        List<Object[]> rows = Store.query(sql, Collections.emptyList(), labels);
        return new MemDataSet(labels.toArray(new String[0]), rows);
    }

    public static long genLongId(String tableName) {
        return Store.genId();
    }
}
