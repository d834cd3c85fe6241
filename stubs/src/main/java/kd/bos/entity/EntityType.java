/*
 * Stand-in for the platform's entity type (kd.bos.entity): the table and the properties of an entity or of one of
 * its entries, as the metadata file gives them.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class EntityType implements IDataEntityType {
    private final String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, EntityType> entries = new LinkedHashMap<>();

    public EntityType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The entry types by entry key (e.g. "entryentity"). */
    public Map<String, EntityType> getEntries() {
        return entries;
    }

    /**
     * Fixed here; the platform gives each entity's route from its metadata.
     */
    public String getDBRouteKey() {
        return "mrp";
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
