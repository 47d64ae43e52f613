// Stand-in for the platform type: a grouping being built; without an aggregate it keeps distinct keys.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();
}
