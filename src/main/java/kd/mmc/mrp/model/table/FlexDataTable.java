package kd.mmc.mrp.model.table;

/**
 * The values of the flex properties (auxiliary properties) the balance matches rows by.
 */
public class FlexDataTable {

    /**
     * Loads the flex values of the rows of a balance. The flex properties of this program are plain ids, which the
     * matching compares as they are, so there are no values to load.
     */
    public void loadFlexValues() {
    }
}
