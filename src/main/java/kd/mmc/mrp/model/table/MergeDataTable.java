package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * A requirement merge rule (mrp_demandmergerule): the fields whose equal values merge requirements, the merge
 * cycle, and the batch merged requirements are split into.
 */
public class MergeDataTable {
    private final DynamicObject rule;
    private final List<ChooseCycleData> chooseCycleDatas = new ArrayList<>();

    public MergeDataTable(DynamicObject rule) {
        this.rule = rule;
        // One cycle per entry row, in the order of the entries. They are read once here, so later
        // edits to the rule's entries are not seen.
        for (DynamicObject cycle : rule.getDynamicObjectCollection("entryentity")) {
            chooseCycleDatas.add(new ChooseCycleData((Date) cycle.get("startdate"), (Date) cycle.get("enddate"), (Date) cycle.get("mergedate")));
        }
    }

    /** The requirement fields, by name, whose values must be equal to merge. */
    public Collection<String> getMergeFields() {
        String fields = rule.getString("mergefields");
        // A blank value gives an empty list. Otherwise the value is split on commas with the
        // spaces around them dropped: " a , b" gives [a, b]. The list from Arrays.asList is
        // fixed-size.
        return StringUtils.isBlank(fields) ? new ArrayList<>(0) : Arrays.asList(fields.trim().split("\\s*,\\s*"));
    }

    /** Whether only requirements of the same source merge. */
    public boolean isRequireSource() {
        // The value is unboxed, so the field must hold a Boolean.
        return (Boolean) rule.get("isrequiresource");
    }

    /** The batch a merged requirement is split into; null for no split. */
    public BigDecimal getSplitBatch() {
        BigDecimal batch = (BigDecimal) rule.get("splitbatch");
        // Zero or a negative batch means no split: 0 returns null, 50 returns 50.
        return batch.signum() > 0 ? batch : null;
    }

    /** "A" dynamic, "B" fixed, "C" chosen periods. */
    public String getCycleType() {
        return rule.getString("cycletype");
    }

    public Integer getDynamicCycle() {
        return (Integer) rule.get("dynamiccycle");
    }

    public Integer getFixedCycle() {
        return (Integer) rule.get("fixedcycle");
    }

    public List<ChooseCycleData> getChooseCycleDatas() {
        return chooseCycleDatas;
    }

    /** "A" merges to the cycle's start, "B" to its end. */
    public String getMergeType() {
        return rule.getString("mergetype");
    }

    public Integer getDateOffsetDay() {
        return (Integer) rule.get("dateoffsetday");
    }
}
