/* Stand-in for the platform's entity property interface (kd.bos.dataentity.metadata). */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    /** The table group holding the column; null for the entity's main table. */
    String getTableGroup();

    Class<?> getPropertyType();
}
