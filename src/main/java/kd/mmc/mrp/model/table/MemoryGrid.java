package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table, each an Object[] in the table's column layout. A write to a row through a RowData counts as
 * a change of the grid, so indexes built over it are rebuilt.
 */
public class MemoryGrid {
    private final List<Object[]> datas;
    /**
     * Only ever increases, one step per change, so a count saved earlier differs once any row has
     * been written since.
     */
    private int modCount;

    public MemoryGrid(int initialCapacity) {
        this.datas = new ArrayList<>(initialCapacity);
    }

    public List<Object[]> getDatas() {
        return datas;
    }

    /** Counts one change of the grid's rows. */
    void changed() {
        modCount++;
    }

    int getModCount() {
        return modCount;
    }
}
