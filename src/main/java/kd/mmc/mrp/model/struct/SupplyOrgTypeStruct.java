package kd.mmc.mrp.model.struct;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How a supply network splits a requiring org's requirements over its supply orgs, in the network's order.
 */
public class SupplyOrgTypeStruct {
    /**
     * LinkedHashMap iterates in insertion order; putting an existing key again keeps its place.
     */
    private final Map<String, OrgSupplyStruct> map = new LinkedHashMap<>();

    /** Supply org id to its share. */
    public Map<String, OrgSupplyStruct> getMap() {
        return map;
    }
}
