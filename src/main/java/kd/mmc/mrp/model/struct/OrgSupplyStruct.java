package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;

/**
 * One supply org's share of a requirement in a supply network, and how it supplies.
 */
public class OrgSupplyStruct {
    /**
     * This is one org's share; nothing here checks it against the other orgs' shares.
     */
    private final BigDecimal ratio;
    private final BillSupplyStrategy strategy;

    /**
     * The strategy may be null; getStrategy reports that as no named strategy.
     */
    public OrgSupplyStruct(BigDecimal ratio, BillSupplyStrategy strategy) {
        this.ratio = ratio;
        this.strategy = strategy;
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    /** The supply strategy, or null when the network names none. */
    public BillSupplyStrategy getStrategy() {
        return strategy;
    }
}
