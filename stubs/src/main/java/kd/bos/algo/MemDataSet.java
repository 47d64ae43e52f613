// Stand-in for the platform's data sets: rows held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Closing only moves the cursor to the end, so later reads find no rows; the platform's data sets
 * also release their underlying resources on close.
 */
public class MemDataSet implements DataSet {
    private final String[] fields;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    private int index(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(fields));
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return cursor >= rows.size();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(fields, rows.subList(cursor, rows.size()));
    }

    @Override
    public DataSet union(DataSet other) {
        MemDataSet o = (MemDataSet) other;
        List<Object[]> all = new ArrayList<>(rows.subList(cursor, rows.size()));
        for (Object[] r : o.rows.subList(o.cursor, o.rows.size())) {
            Object[] mapped = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                mapped[i] = r[o.index(fields[i])];
            }
            all.add(mapped);
        }
        return new MemDataSet(fields, all);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        MemDataSet right = (MemDataSet) other;
        List<String[]> keys = new ArrayList<>();
        return new JoinDataSet() {
            private String[] leftFields = fields;
            private String[] rightFields = new String[0];

            @Override
            public JoinDataSet on(String leftField, String rightField) {
                keys.add(new String[]{leftField, rightField});
                return this;
            }

            @Override
            public JoinDataSet select(String[] l, String[] r) {
                leftFields = l;
                rightFields = r;
                return this;
            }

            @Override
            public DataSet finish() {
                String[] out = new String[leftFields.length + rightFields.length];
                System.arraycopy(leftFields, 0, out, 0, leftFields.length);
                System.arraycopy(rightFields, 0, out, leftFields.length, rightFields.length);
                List<Object[]> joined = new ArrayList<>();
                for (Object[] l : rows.subList(cursor, rows.size())) {
                    for (Object[] r : right.rows.subList(right.cursor, right.rows.size())) {
                        boolean match = true;
                        for (String[] k : keys) {
                            Object a = l[index(k[0])];
                            Object b = r[right.index(k[1])];
                            match &= a == null ? b == null : b != null && String.valueOf(a).equals(String.valueOf(b));
                        }
                        if (match) {
                            Object[] row = new Object[out.length];
                            for (int i = 0; i < leftFields.length; i++) {
                                row[i] = l[index(leftFields[i])];
                            }
                            for (int i = 0; i < rightFields.length; i++) {
                                row[leftFields.length + i] = r[right.index(rightFields[i])];
                            }
                            joined.add(row);
                        }
                    }
                }
                return new MemDataSet(out, joined);
            }
        };
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        List<String> sums = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                sums.add(field);
                return this;
            }

            @Override
            public DataSet finish() {
                String[] out = new String[keys.length + sums.size()];
                System.arraycopy(keys, 0, out, 0, keys.length);
                for (int i = 0; i < sums.size(); i++) {
                    out[keys.length + i] = sums.get(i);
                }
                Map<List<String>, Object[]> groups = new LinkedHashMap<>();
                for (Object[] r : rows.subList(cursor, rows.size())) {
                    List<String> key = new ArrayList<>();
                    for (String k : keys) {
                        key.add(String.valueOf(r[index(k)]));
                    }
                    Object[] g = groups.get(key);
                    if (g == null) {
                        g = new Object[out.length];
                        for (int i = 0; i < keys.length; i++) {
                            g[i] = r[index(keys[i])];
                        }
                        for (int i = 0; i < sums.size(); i++) {
                            g[keys.length + i] = BigDecimal.ZERO;
                        }
                        groups.put(key, g);
                    }
                    for (int i = 0; i < sums.size(); i++) {
                        Object v = r[index(sums.get(i))];
                        if (v != null) {
                            g[keys.length + i] = ((BigDecimal) g[keys.length + i]).add(new BigDecimal(String.valueOf(v)));
                        }
                    }
                }
                return new MemDataSet(out, new ArrayList<>(groups.values()));
            }
        };
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    private final class MemRow implements Row {
        private final Object[] values;

        MemRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[index(field)];
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(String.valueOf(v).trim()).longValue();
        }

        @Override
        public Integer getInteger(String field) {
            Long v = getLong(field);
            return v == null ? null : v.intValue();
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : DynamicProperty.toBoolean(v);
        }

        @Override
        public Date getDate(String field) {
            Object v = get(field);
            return v == null ? null : DynamicProperty.toDate(v);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v).trim());
        }
    }
}
