/*
 * Stand-in for the platform's sharding hint (kd.bos.xdb.hint): the hint of a table, set on the current thread until
 * it is closed. The stand-in database has no shards, so the hint only stands while it is open.
 */
package kd.bos.xdb.hint;

import java.util.Arrays;
import java.util.List;

public class ShardingHintContext implements AutoCloseable {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();
    private final String tableName;
    private final List<HintCondition> conditions;

    private ShardingHintContext(String tableName, List<HintCondition> conditions) {
        this.tableName = tableName;
        this.conditions = conditions;
    }

    public static ShardingHintContext createAndSet(String tableName, HintCondition... conditions) {
        ShardingHintContext ctx = new ShardingHintContext(tableName, Arrays.asList(conditions));
        CURRENT.set(ctx);
        return ctx;
    }

    @Override
    public void close() {
        CURRENT.remove();
    }
}
