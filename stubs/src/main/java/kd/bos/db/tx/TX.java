// Stand-in for the platform type: transactions on the one store connection. A new transaction opened inside
// another joins it (the store has a single connection); commit listeners fire when the outermost one ends.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.store.Store;

public class TX {
    private static int depth;
    private static final List<CommitListener> LISTENERS = new ArrayList<>();

    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle beginNew() {
        return begin();
    }

    public static TXHandle notSupported() {
        return new TXHandle(false) {
            @Override
            public void close() {
            }
        };
    }

    /** Opens the operation transaction, or joins the one that is open. */
    public static TXHandle begin() {
        try {
            Connection c = Store.connection();
            if (depth == 0) {
                c.setAutoCommit(false);
            }
            depth++;
            return new TXHandle(depth == 1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isActive() {
        return depth > 0;
    }

    public static void addCommitListener(CommitListener listener) {
        if (depth == 0) {
            listener.onEnded(false);
        } else {
            LISTENERS.add(listener);
        }
    }

    static void end(boolean owner, boolean rollback) {
        depth--;
        if (!owner) {
            return;
        }
        try {
            Connection c = Store.connection();
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            depth = 0;
            List<CommitListener> listeners = new ArrayList<>(LISTENERS);
            LISTENERS.clear();
            for (CommitListener l : listeners) {
                l.onEnded(rollback);
            }
        }
    }
}
