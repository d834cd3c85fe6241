package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import java.util.Collections;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;

/**
 * Loads a supply model's rows into the cache, grouped by material under "supply-&lt;material&gt;".
 */
public class MRPSupplyDataQueryResolver extends AbstractMRPResDataQueryResolver {

    public MRPSupplyDataQueryResolver() {
        // Must match the "supply-" prefix that CPSCalcResolver restores from.
        prefix = "supply-";
    }

    @Override
    protected Set<String> getMetaKeyCols(IMRPEnvProvider ctx) {
        // Rows are grouped by material only.
        return Collections.singleton(SupplyField.MATERIAL.getName());
    }
}
