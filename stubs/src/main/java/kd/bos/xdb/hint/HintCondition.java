/* Stand-in for the platform's sharding hint condition (kd.bos.xdb.hint): a field, a filter type and a value. */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
    private final String field;
    private final FilterType type;
    private final Object value;

    public HintCondition(String field, FilterType type, Object value) {
        this.field = field;
        this.type = type;
        this.value = value;
    }
}
