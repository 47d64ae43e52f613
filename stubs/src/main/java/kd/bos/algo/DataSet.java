// Stand-in for the platform type: a one-pass set of rows with relational operations.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, java.util.Iterator<Row>, AutoCloseable {
    boolean isEmpty();

    DataSet copy();

    DataSet union(DataSet other);

    JoinDataSet join(DataSet other);

    GroupbyDataSet groupBy(String[] fields);

    RowMeta getRowMeta();

    @Override
    void close();
}
