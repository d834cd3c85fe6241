package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The requirement-to-supply mappings of a balance, in the order they were made. The steps after the balance walk
 * them (the unvisited mappings) to create plan orders, dependent requirements and details; a mapping added while
 * they walk is walked too.
 */
public class DataBalanceTable {
    /** Row indexes for requirements that stand only in a mapping, far above any table row. */
    private static final int NEW_REQUIRE_INDEX_BASE = 1_000_000_000;
    /**
     * Kept in creation order; only removeRsMapping takes a mapping out.
     */
    private final List<RSMapping> mappings = new ArrayList<>();
    /**
     * Requirement row index to that row's single mapping.
     */
    private final Map<Integer, RSMapping> byRequireRow = new HashMap<>();
    /**
     * getNewRequireIndex pre-increments, so the first index handed out is the base plus 1.
     */
    private int newRequireIndex = NEW_REQUIRE_INDEX_BASE;

    public enum MatchType {
        /** The supplies cover the requirement. */
        EQUAL,
        /** The requirement is short. */
        LESS
    }

    public List<RSMapping> getMappings() {
        return mappings;
    }

    /** The live list of the mappings the steps after the balance walk. */
    public List<RSMapping> getUnVisitedMappings() {
        // This is the same list as getMappings, not a copy. Walk it by index: adding a mapping
        // during a for-each or Iterator walk makes ArrayList throw
        // ConcurrentModificationException.
        return mappings;
    }

    /** The mappings from the start index to the end index (excluded); each call walks them anew. */
    public Iterator<RSMapping> getUnVisitedMappings(int startIdx, int endIdx) {
        // The range is copied, so mappings added during this walk are not in it. endIdx is clamped
        // to the size, but startIdx is not. With 10 mappings, 5 to 20 gives 5 to 9, while 12 to 20
        // throws.
        return new ArrayList<>(mappings.subList(startIdx, Math.min(endIdx, mappings.size()))).iterator();
    }

    public int getUnVisitedSize() {
        // Counts every mapping, walked or not.
        return mappings.size();
    }

    /**
     * newRequireIndex is not reset, so indexes stay unique across clears.
     */
    public void clear() {
        mappings.clear();
        byRequireRow.clear();
    }

    /**
     * Maps the requirement to the supplies. A requirement row has one mapping: a later pass adds the supplies it
     * gave the row (those of table rows already there once) to the row's mapping, whose requirement stays the
     * first one. The requirement's quantity when first mapped is what the mapping accounts for (__SUPPLY_QTY__);
     * its net quantity is that less the supplies' quantities, and a requirement they cover is balanced.
     */
    public RSMapping addMapping(RequireRowData require, List<RowData> supplys, MatchType mt) {
        // Looked up by row index, so a later call for the same row reuses the first mapping even
        // when it passes another RequireRowData object.
        RSMapping mapping = byRequireRow.get(require.getRowIdx());
        if (mapping == null) {
            // Set only on the first mapping, which fixes the quantity that later passes subtract
            // from.
            require.update(RequireField.__SUPPLY_QTY__.getName(), MRPUtil.convert(require.getValue(RequireField.QTY.getName()), BigDecimal.ZERO));
            mapping = new RSMapping();
            mapping.require = require;
            mapping.supplys = supplys;
            mappings.add(mapping);
            byRequireRow.put(require.getRowIdx(), mapping);
        } else {
            List<RowData> all = new ArrayList<>(mapping.supplys);
            for (RowData supply : supplys) {
                // Supplies with a negative row index are compared by equals and the others by row
                // index, so a table supply appears once.
                if (supply.getRowIdx() < 0 ? !all.contains(supply) : all.stream().noneMatch(s -> s.getRowIdx().equals(supply.getRowIdx()))) {
                    all.add(supply);
                }
            }
            mapping.supplys = all;
        }
        // Example: __SUPPLY_QTY__ 100 with supplies of 30 and 50 gives rQty 20. Adding a supply of
        // 40 later gives -20, a surplus, and marks the requirement balanced.
        BigDecimal qty = MRPUtil.convert(mapping.require.getValue(RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
        for (RowData supply : mapping.supplys) {
            qty = qty.subtract(MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO));
        }
        // mt is replaced by the latest call's value.
        mapping.mt = mt;
        mapping.rQty = qty;
        // Only sets balanced, never clears it. The flag is set on the requirement passed in, which
        // may be a different object from mapping.require.
        if (qty.signum() <= 0) {
            require.setBalanced(true);
        }
        return mapping;
    }

    /** The mapping of the requirement row, or null. */
    public RSMapping getMappingByRequireRowIdx(int requireRowIdx) {
        return byRequireRow.get(requireRowIdx);
    }

    public void removeRsMapping(int requireRowIdx, RSMapping mapping) {
        // The list removes by equals; the map entry goes only if it still holds this mapping.
        mappings.remove(mapping);
        byRequireRow.remove(requireRowIdx, mapping);
    }

    /** A row index of its own for a requirement that is not in the requirement table. */
    public int getNewRequireIndex() {
        // Each call gives the next index (1_000_000_001, then 1_000_000_002); the counter is not
        // synchronized.
        return ++newRequireIndex;
    }

    /**
     * A requirement, the supplies that serve it and the net quantity left, with what the steps after the balance
     * make of it: plan orders, the BOM and its dependent requirements, co-products.
     */
    public static class RSMapping implements Cloneable {
        private RequireRowData require;
        private List<RowData> supplys;
        private MatchType mt;
        private BigDecimal rQty;
        /**
         * Set only by clone.
         */
        private boolean copied;
        private BigDecimal beforeMergedQty;
        /**
         * genPlanOrder, createDepentRequire and calDetail start true; the other flags start false.
         */
        private boolean genPlanOrder = true;
        private boolean clearRequire;
        private List<SimplePlanOrder> poList;
        private boolean createDepentRequire = true;
        private List<RSMapping> childMappings;
        private boolean calDetail = true;
        private BigDecimal virtualQty;
        private boolean exceptionData;
        private RowData bom;
        private List<RequireRowData> children;
        private List<RequireRowData> cops;

        public RequireRowData getRequire() {
            return require;
        }

        /** The supplies serving the requirement; null for none. */
        public List<RowData> getSupplys() {
            return supplys;
        }

        /**
         * The given list is kept. A repeat addMapping for the same row later replaces it with a
         * new list.
         */
        public void setSupplys(List<RowData> supplys) {
            this.supplys = supplys;
        }

        /** The net quantity the supplies leave short (negative for a surplus). */
        public BigDecimal getrQty() {
            return rQty;
        }

        public void setrQty(BigDecimal rQty) {
            this.rQty = rQty;
        }

        public MatchType getMt() {
            return mt;
        }

        public void setMt(MatchType mt) {
            this.mt = mt;
        }

        /** Whether this mapping is a copy made by splitting another. */
        public boolean isCopied() {
            return copied;
        }

        /** The net quantity before quota enrichment; null until it is recorded. */
        public BigDecimal getBeforeMergedQty() {
            return beforeMergedQty;
        }

        public void setBeforeMergedQty(BigDecimal beforeMergedQty) {
            this.beforeMergedQty = beforeMergedQty;
        }

        public boolean isGenPlanOrder() {
            return genPlanOrder;
        }

        public void setGenPlanOrder(boolean genPlanOrder) {
            this.genPlanOrder = genPlanOrder;
        }

        public boolean isClearRequire() {
            return clearRequire;
        }

        public void setClearRequire(boolean clearRequire) {
            this.clearRequire = clearRequire;
        }

        /** The plan orders of the mapping; null when none was added. */
        public List<SimplePlanOrder> getPoList() {
            return poList;
        }

        public void addPo(SimplePlanOrder po) {
            // Created on first add, so getPoList stays null until then.
            if (poList == null) {
                poList = new ArrayList<>(2);
            }
            poList.add(po);
        }

        public boolean isCreateDepentRequire() {
            return createDepentRequire;
        }

        public void setCreateDepentRequire(boolean createDepentRequire) {
            this.createDepentRequire = createDepentRequire;
        }

        public List<RSMapping> getChildMappings() {
            return childMappings;
        }

        public void setChildMappings(List<RSMapping> childMappings) {
            this.childMappings = childMappings;
        }

        /** Whether the mapping is saved as balance details. */
        public boolean isCalDetail() {
            return calDetail;
        }

        public void setCalDetail(boolean calDetail) {
            this.calDetail = calDetail;
        }

        public BigDecimal getVirtualQty() {
            return virtualQty;
        }

        public void setVirtualQty(BigDecimal virtualQty) {
            this.virtualQty = virtualQty;
        }

        public boolean isExceptionData() {
            return exceptionData;
        }

        public void setExceptionData(boolean exceptionData) {
            this.exceptionData = exceptionData;
        }

        /** The BOM header row the requirement is exploded by; null when it has none. */
        public RowData getBom() {
            return bom;
        }

        public void setBom(RowData bom) {
            this.bom = bom;
        }

        public void setChildren(List<RequireRowData> children) {
            this.children = children;
        }

        public void addChild(RequireRowData child) {
            // Created on first add; getChildrenIterator covers the null case.
            if (children == null) {
                children = new ArrayList<>();
            }
            children.add(child);
        }

        /** The dependent requirements of the BOM's children. */
        public Iterator<RequireRowData> getChildrenIterator() {
            // Returns an empty iterator when there are no children, never null.
            return children == null ? new ArrayList<RequireRowData>(0).iterator() : children.iterator();
        }

        /** The co-products of the BOM; null when it has none. */
        public List<RequireRowData> getCops() {
            return cops;
        }

        public void setCops(List<RequireRowData> cops) {
            this.cops = cops;
        }

        /** A copy with a requirement, supplies and plan orders of its own. */
        @Override
        public RSMapping clone() {
            try {
                // super.clone copies every field shallowly; the lines below replace the fields the
                // copy must own.
                RSMapping copy = (RSMapping) super.clone();
                // require must not be null here.
                copy.require = require.clone();
                // The lists are new, but their elements are the same supply and plan order
                // objects.
                copy.supplys = supplys == null ? null : new ArrayList<>(supplys);
                copy.poList = poList == null ? null : new ArrayList<>(poList);
                copy.childMappings = childMappings == null ? null : new ArrayList<>(childMappings);
                // The copy starts with no children. bom, cops, rQty and the flags come over as
                // they are, and cops is the same list.
                copy.children = null;
                copy.copied = true;
                return copy;
            } catch (CloneNotSupportedException e) {
                // Not reached, since the class implements Cloneable.
                throw new IllegalStateException(e);
            }
        }
    }
}
