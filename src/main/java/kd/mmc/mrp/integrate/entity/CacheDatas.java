package kd.mmc.mrp.integrate.entity;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Master data the run reads while it calculates.
 */
public class CacheDatas {

    /** The materials of the feature types given: the ones a BOM entry naming only a feature type can stand for. */
    public Set<Long> getChildByFeatureTypes(Set<Long> featureTypeIds) {
        Set<Long> childs = new HashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), "bd_material", "id",
                new QFilter[]{new QFilter("featuretype", "in", featureTypeIds)}, null)) {
            for (Row row : ds) {
                childs.add(row.getLong("id"));
            }
        }
        return childs;
    }
}
