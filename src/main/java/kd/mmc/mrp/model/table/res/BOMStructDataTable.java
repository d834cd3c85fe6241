package kd.mmc.mrp.model.table.res;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.AbstractDataTable;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;

/**
 * The BOM rows of a run: one row a BOM entry, with its BOM's header fields.
 */
public class BOMStructDataTable extends AbstractDataTable<RowData> {
    private final HashMap<String, ReplaceStruct> mainMaterialGroup = new HashMap<>();
    private final Set<String> alreadyDynamicRestoreBOMMaterial = new HashSet<>();
    private Predicate<RowData> filter;

    public BOMStructDataTable(IMRPEnvProvider ctx, Collection<String> columns) {
        super(ctx, columns);
    }

    @Override
    protected RowData wrap(Object[] values, int rowIdx) {
        // srcDatas is passed as the row's grid, so an update on a BOM row counts as a change of
        // this table.
        return new RowData(srcDatas, colIdx, values, rowIdx, ResType.BOM);
    }

    /** Appends rows in the table's column layout; the replacement groups are built anew. */
    public void restoreDatas(List<Object[]> rows) {
        for (Object[] row : rows) {
            // -1 marks the row as not yet in a table.
            fill(wrap(row, -1));
        }
        // Runs once, after the whole batch has been appended.
        ReplaceUtil.initMainMaterialGroup(this);
    }

    /** Sets the filter BOM lookups apply to rows; null for none. */
    public void setFilter(Predicate<RowData> filter) {
        this.filter = filter;
    }

    /** Whether the lookups take the row. */
    public boolean accept(RowData row) {
        // With no filter, every row is taken.
        return filter == null || filter.test(row);
    }

    /** The replacement groups of the BOMs, by replace key (BOM and replace plan). */
    public HashMap<String, ReplaceStruct> getMainMaterialGroup() {
        return mainMaterialGroup;
    }

    /** The materials whose BOMs were loaded on demand. */
    public Set<String> getAlreadyDynamicRestoreBOMMaterial() {
        return alreadyDynamicRestoreBOMMaterial;
    }

    /** Whether the material is the main material or a substitute of a replacement group of the BOMs. */
    public boolean isDependReplaceGroup(String materialId) {
        // Walks every group and its substitutes. A group with no main material is skipped. Ids
        // compare as strings, so materialId must be in the String.valueOf form of the material id,
        // and a null materialId throws.
        for (ReplaceStruct group : mainMaterialGroup.values()) {
            if (group.getMainReplaceM() != null && materialId.equals(String.valueOf(group.getMainReplaceM().getMaterial()))) {
                return true;
            }
            for (ReplaceMaterialStruct m : group.getReplaceMs()) {
                if (materialId.equals(String.valueOf(m.getMaterial()))) {
                    return true;
                }
            }
        }
        return false;
    }
}
