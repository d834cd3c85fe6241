/* Stand-in for the platform's sharding filter types (kd.bos.xdb.sharding.sql). */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
