// Stand-in for the platform type: the kind of a sharding hint condition.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range, ge
}
