// Stand-in for the platform type: told when the current transaction ends.
package kd.bos.db.tx;

public interface CommitListener {
    void onEnded(boolean rollbacked);
}
