package kd.mmc.mrp.model.wrapper;

import kd.bos.algo.DataSet;

/**
 * The rows fetched from a resource model, under the MRP field names given by the metas.
 */
public class DynamicRowSet {
    private final String modelId;
    private final String modelNumber;
    private final String[] metas;
    private final DataSet data;

    public DynamicRowSet(String modelId, String modelNumber, String[] metas, DataSet data) {
        this.modelId = modelId;
        this.modelNumber = modelNumber;
        // The metas array is kept as given, not copied, and getMetas hands back that same array.
        this.metas = metas;
        this.data = data;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String[] getMetas() {
        return metas;
    }

    public DataSet getData() {
        return data;
    }
}
