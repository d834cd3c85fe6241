package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import java.util.Collections;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;

/**
 * Loads a requirement model's rows into the cache, grouped by material under "require-&lt;material&gt;".
 */
public class MRPRequireDataQueryResolver extends AbstractMRPResDataQueryResolver {

    public MRPRequireDataQueryResolver() {
        // Must match the "require-" prefix that CPSCalcResolver restores from.
        prefix = "require-";
    }

    @Override
    protected Set<String> getMetaKeyCols(IMRPEnvProvider ctx) {
        // The material alone is the group key, so every row of one material lands in one group.
        return Collections.singleton(RequireField.MATERIAL.getName());
    }
}
