/* Stand-in for the platform's main entity type (kd.bos.entity): a header entity whose lookups reach its entries too. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    public MainEntityType(String name, String alias) {
        super(name, alias);
    }

    /** The property of that name on the header or on one of the entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        for (EntityType entry : getEntries().values()) {
            if (p == null) {
                p = entry.getProperties().get(name);
            }
        }
        return p;
    }
}
