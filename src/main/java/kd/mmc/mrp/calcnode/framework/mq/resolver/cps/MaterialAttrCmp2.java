package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.io.Serializable;
import java.util.Comparator;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The order the children of a BOM are worked through in: by material attribute (phantom, fabricated, purchased,
 * outsourced, stock, other), in BOM order within one attribute.
 */
public class MaterialAttrCmp2 implements Comparator<RequireRowData>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(RequireRowData a, RequireRowData b) {
        // Equal attributes compare as 0, so the BOM order within one attribute holds only under a
        // stable sort such as List.sort.
        return Integer.compare(attr(a), attr(b));
    }

    private static int attr(RequireRowData row) {
        // A row without an attribute sorts as OTHER.
        return MRPUtil.convert(row.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
    }
}
