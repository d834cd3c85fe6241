/*
 * Stand-in for the planning application's inventory levels (kd.mpscmm): the entries by org, material and
 * extension dimension values.
 */
package kd.mpscmm.msplan.business.inventory;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class InvLevel {
    private final Map<String, InvLevelEntry> entries = new HashMap<>();

    private static String key(Long orgId, Long materialId, Map<String, Long> extendValMap) {
        return orgId + "|" + materialId + "|" + new TreeMap<>(extendValMap);
    }

    public void putEntry(Long orgId, Long materialId, Map<String, Long> extendValMap, InvLevelEntry entry) {
        entries.put(key(orgId, materialId, extendValMap), entry);
    }

    /** The entry of the material in the org for those dimension values, or null. */
    public InvLevelEntry getEntry(Long orgId, Long materialId, HashMap<String, Long> extendValMap) {
        return entries.get(key(orgId, materialId, extendValMap));
    }
}
