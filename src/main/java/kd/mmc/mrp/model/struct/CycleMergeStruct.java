package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * The inventory-plan requirements merged by cycle batch, by material plan: the requirement rows of each cycle kind,
 * and per merge group the requirements and the quantity left on each supply they use.
 */
public class CycleMergeStruct {
    /**
     * All maps are keyed by material plan id.
     */
    private final Map<Long, List<Integer>> fixedRequires = new HashMap<>();
    private final Map<Long, List<Integer>> dynamicRequires = new HashMap<>();
    private final Map<Long, List<Integer>> specialRequires = new HashMap<>();
    /**
     * Per material plan: merge group number to that group's requirement rows.
     */
    private final Map<Long, Map<Integer, List<RequireRowData>>> requires = new HashMap<>();
    /**
     * Per material plan: merge group number to supply index to the quantity left on that supply.
     */
    private final Map<Long, Map<Integer, Map<Integer, BigDecimal>>> supplyRemainQtys = new HashMap<>();

    /**
     * Clears every map, so group numbering restarts at 0 for each plan.
     */
    public void clear() {
        fixedRequires.clear();
        dynamicRequires.clear();
        specialRequires.clear();
        requires.clear();
        supplyRemainQtys.clear();
    }

    public Map<Long, List<Integer>> getFixedRequires() {
        return fixedRequires;
    }

    public Map<Long, List<Integer>> getDynamicRequires() {
        return dynamicRequires;
    }

    public Map<Long, List<Integer>> getSpecialRequires() {
        return specialRequires;
    }

    /**
     * Records a balanced cycle-batch requirement of the material plan and the quantity its supplies have left; the
     * requirements that use the same supplies form one merge group.
     */
    public void addRequireByMpId(IMRPEnvProvider ctx, Long mpId, RequireRowData require, Map<Integer, BigDecimal> supplyIdx2remainQty) {
        Map<Integer, List<RequireRowData>> groups = requires.computeIfAbsent(mpId, k -> new HashMap<>());
        Map<Integer, Map<Integer, BigDecimal>> remains = supplyRemainQtys.computeIfAbsent(mpId, k -> new HashMap<>());
        Integer group = null;
        // The requirement joins a group that already holds any of its supplies. If several groups
        // do, the last one seen in the map's iteration wins, and the groups are not merged.
        for (Map.Entry<Integer, Map<Integer, BigDecimal>> e : remains.entrySet()) {
            for (Integer supplyIdx : supplyIdx2remainQty.keySet()) {
                if (e.getValue().containsKey(supplyIdx)) {
                    group = e.getKey();
                }
            }
        }
        // A new group takes the next number: with groups 0 and 1, a requirement sharing no supply
        // gets 2.
        if (group == null) {
            group = groups.size();
        }
        groups.computeIfAbsent(group, k -> new ArrayList<>()).add(require);
        // putAll replaces a supply's earlier remaining quantity with the newer one.
        remains.computeIfAbsent(group, k -> new HashMap<>()).putAll(supplyIdx2remainQty);
    }

    /** The merge groups of the material plan's requirements; null when there are none. */
    public Map<Integer, List<RequireRowData>> getRequireByMpId(Long mpId) {
        return requires.get(mpId);
    }

    /** Per merge group of the material plan, the quantity left on each supply. */
    public Map<Integer, Map<Integer, BigDecimal>> getSupplyRemainQtyByMpId(Long mpId) {
        // Creates and keeps an empty map for an unknown plan, so the result is never null and
        // writes into it are retained.
        return supplyRemainQtys.computeIfAbsent(mpId, k -> new HashMap<>());
    }
}
