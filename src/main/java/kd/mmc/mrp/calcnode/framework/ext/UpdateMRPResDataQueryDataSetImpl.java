package kd.mmc.mrp.calcnode.framework.ext;

import kd.bos.algo.DataSet;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * The default of MRP_DATA_QUERY_UPDATE: the fetched rows as they are.
 */
public class UpdateMRPResDataQueryDataSetImpl implements IUpdateMRPResDataQueryDataSet {
    @Override
    public DataSet updateDataSet(IMRPEnvProvider ctx, DataSet ds, String resId, String resNumber) {
        // The same DataSet goes back, so the query's rows pass through unchanged.
        return ds;
    }
}
