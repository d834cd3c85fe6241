package kd.mmc.mrp.framework;

import java.util.Collection;
import java.util.Map;

import kd.bos.algo.Row;

/**
 * Filters the rows fetched from a resource model and splits a row into several.
 */
public interface IMRPDataSourceResolver {
    /**
     * Returns false for a fetched row that is to be left out.
     */
    boolean isValidRowData(String resId, String resNumber, Row row);

    /**
     * colIdx gives each column's position in the row array.
     */
    Collection<Object[]> splitRowData(IMRPEnvProvider ctx, String resId, Map<String, Integer> colIdx, Object[] row);
}
