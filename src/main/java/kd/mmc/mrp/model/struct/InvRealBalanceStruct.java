/*
 * Reads the supply org and warehouse of one on-hand stock row from its value array, finding each
 * by the table's column-index map, and keeps them as Long ids for matching stock by location.
 */
package kd.mmc.mrp.model.struct;

import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Where an on-hand stock supply row lies: its org and warehouse.
 */
public class InvRealBalanceStruct {
    private final Long org;
    private final Long warehouse;

    public InvRealBalanceStruct(IMRPEnvProvider ctx, Map<String, Integer> colIdx, Object[] values) {
        // Both values go through MRPUtil.convert with 0L as the fallback it is given.
        this.org = MRPUtil.convert(values[colIdx.get(SupplyField.SUPPLYORGUNIT.getName())], 0L);
        this.warehouse = MRPUtil.convert(values[colIdx.get(SupplyField.WAREHOUSE.getName())], 0L);
    }

    public Long getOrg() {
        return org;
    }

    public Long getWarehouse() {
        return warehouse;
    }
}
