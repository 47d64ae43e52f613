// Stand-in for the platform type: a scope for data sets; in-memory data sets need no cleanup.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
