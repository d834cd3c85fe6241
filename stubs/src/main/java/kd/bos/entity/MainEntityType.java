/*
 * Stand-in for the platform's main entity type (kd.bos.entity): a header entity with its primary key "id", whose
 * lookups reach its entries too.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends EntityType {
    private final IDataEntityProperty primaryKey = new FieldProp("id", "fid", Long.class);

    public MainEntityType(String name, String alias) {
        super(name, alias);
    }

    /** The property of that name (the primary key for "id") on the header or on one of the entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = "id".equals(name) ? primaryKey : getProperties().get(name);
        for (EntityType entry : getEntries().values()) {
            if (p == null) {
                p = entry.getProperties().get(name);
            }
        }
        return p;
    }
}
