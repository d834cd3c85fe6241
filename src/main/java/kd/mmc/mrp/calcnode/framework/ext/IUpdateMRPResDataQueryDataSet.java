package kd.mmc.mrp.calcnode.framework.ext;

import kd.bos.algo.DataSet;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * Extension point MRP_DATA_QUERY_UPDATE: may replace the rows a resource data query fetched.
 */
public interface IUpdateMRPResDataQueryDataSet {
    /**
     * Returns the rows to use for the resource; an implementation may return ds itself when it
     * changes nothing.
     */
    DataSet updateDataSet(IMRPEnvProvider ctx, DataSet ds, String resId, String resNumber);
}
