/*
 * Takes one reentrant distributed lock per cost dimension found on the given cost adjustment
 * entries, and releases them only after the surrounding transaction ends.
 */
package kd.fi.cal.business.process.inner;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.balance.BalanceDimHelper;

/**
 * 出库核算锁：按成本调整单分录的成本核算维度加锁，事务结束后释放
 */
public class CalMoveDlock {

    private static final String LOCK_PREFIX = "fi-cal-calmove_";

    /**
     * 为调整单所有成本核算维度加锁（按维度键顺序，避免交叉等待），返回 维度锁键 -> 锁
     */
    public Map<String, DLock> addLockBatchByCostAdjust(Set<Long> billIds) {
        // The TreeMap keeps keys sorted, so every caller locks shared dimensions in the same
        // order; computeIfAbsent below gives entries with the same dimensions a single lock.
        Map<String, DLock> lockMap = new TreeMap<>();
        if (billIds == null || billIds.isEmpty()) {
            return lockMap;
        }
        for (DynamicObject row : BalanceDimHelper.queryEntryRows("cal_costadjust_subentity", new QFilter("id", "in", billIds), false)) {
            String lockKey = LOCK_PREFIX + BalanceDimHelper.getKeyCol(row);
            lockMap.computeIfAbsent(lockKey, k -> DLock.createReentrant(k, "成本核算维度锁"));
        }
        for (DLock lock : lockMap.values()) {
            lock.lock();
        }
        return lockMap;
    }

    /**
     * 事务结束后释放锁
     */
    public void releaseLockAfterTxEnd(List<DLock> locks) {
        TX.addCommitListener(rollbacked -> {
            // The locks are closed with the transaction suspended; the listener ignores its
            // argument, so they close the same way whatever it reports.
            try (TXHandle handle = TX.notSupported()) {
                for (DLock lock : locks) {
                    lock.close();
                }
            }
        });
    }
}
