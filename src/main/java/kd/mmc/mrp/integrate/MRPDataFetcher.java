package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.DataSourceUtil;

/**
 * Reads the rows of a resource model: the mrp_resource_dataconfig row names the source entity and, in its
 * entries, the source field of each MRP field. The rows come under the MRP field names, ordered by the key columns.
 */
public class MRPDataFetcher {

    /**
     * @param filter a serialized QFilter on the source entity's fields, or null for all rows
     */
    public DynamicRowSet fetchDatas(String modelId, Set<String> metaKeyCols, String filter, boolean flag) {
        // Long.valueOf throws NumberFormatException when modelId is not numeric. The config row
        // may come from the cache rather than the database.
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");
        if (config == null) {
            throw new KDBizException("mrp_resource_dataconfig " + modelId + " does not exist");
        }
        List<String> metas = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (DynamicObject entry : config.getDynamicObjectCollection("entryentity")) {
            metas.add(entry.getString("mrpfield"));
            // Each source field is aliased to its MRP field name, so the columns come back under
            // those names in entry order. That is also the order of metas, which is why both are
            // built in the same loop.
            select.append(select.length() == 0 ? "" : ",").append(entry.getString("srcfield")).append(' ').append(entry.getString("mrpfield"));
        }
        StringBuilder orderBy = new StringBuilder();
        // The sort follows the set's iteration order, with each key column mapped to its source
        // field. An empty set gives an empty order-by string.
        for (String col : metaKeyCols) {
            orderBy.append(orderBy.length() == 0 ? "" : ",").append(DataSourceUtil.getSrcMaterialField(config, col));
        }
        // A null filter passes no QFilter array, so every row of the source entity is read.
        QFilter[] filters = filter == null ? null : new QFilter[]{QFilter.fromSerializedString(filter)};
        DataSet data = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), config.getString("entity"), select.toString(), filters, orderBy.toString());
        // The row set reads its columns by the names in metas, which line up with the select
        // aliases.
        return new DynamicRowSet(modelId, config.getString("number"), metas.toArray(new String[0]), data);
    }
}
