// Stand-in for the platform type: a sharding hint; the store has one table per entity, so hints change nothing.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
    public static class ShardingHintCondition {
        public ShardingHintCondition(String field, FilterType type, Object value) {
        }
    }

    public static ShardingHintContext createAndSet(String table, ShardingHintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public static ShardingHintContext create(String table, ShardingHintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public void set() {
    }

    @Override
    public void close() {
    }
}
