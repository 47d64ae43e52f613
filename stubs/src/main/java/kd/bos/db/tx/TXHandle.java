// Stand-in for the platform type: a transaction scope; closing the outermost one commits, unless it was marked to roll back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final boolean owner;
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean owner) {
        this.owner = owner;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.end(owner, rollback);
    }
}
