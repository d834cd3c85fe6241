/*
 * Holds one replacement group: strategy and method codes, the main material and the substitutes,
 * each a ReplaceMaterialStruct. clone copies the group down to its material structs, so a balance
 * can set requirement rows on the copy's materials without changing the group it came from.
 * toString prints the main and substitute materials with their priorities.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A replacement group of a BOM: the main material and its substitutes, by priority, with how they replace it.
 */
public class ReplaceStruct implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String replaceStra;
    private String replaceMethod;
    private ReplaceMaterialStruct mainReplaceM;
    /**
     * Starts as an empty list, so a new group has no substitutes until some are added or set.
     */
    private List<ReplaceMaterialStruct> replaceMs = new ArrayList<>();

    /** The replacement strategy code. */
    public String getReplaceStra() {
        return replaceStra;
    }

    public void setReplaceStra(String replaceStra) {
        this.replaceStra = replaceStra;
    }

    public String getReplaceMethod() {
        return replaceMethod;
    }

    public void setReplaceMethod(String replaceMethod) {
        this.replaceMethod = replaceMethod;
    }

    public ReplaceMaterialStruct getMainReplaceM() {
        return mainReplaceM;
    }

    public void setMainReplaceM(ReplaceMaterialStruct mainReplaceM) {
        this.mainReplaceM = mainReplaceM;
    }

    /** The substitutes, by priority. */
    public List<ReplaceMaterialStruct> getReplaceMs() {
        return replaceMs;
    }

    public void setReplaceMs(List<ReplaceMaterialStruct> replaceMs) {
        // Keeps the caller's list itself, so later changes to that list show in this group.
        this.replaceMs = replaceMs;
    }

    /** A copy whose material structs are the copy's own. */
    @Override
    public ReplaceStruct clone() {
        ReplaceStruct copy = new ReplaceStruct();
        copy.replaceStra = replaceStra;
        copy.replaceMethod = replaceMethod;
        // A group without a main material copies as one without it.
        copy.mainReplaceM = mainReplaceM == null ? null : mainReplaceM.clone();
        // Each substitute is cloned in list order, so order and priorities carry over. The cloned
        // materials share the original requirement rows, but each gets a map of its own to hold
        // them.
        for (ReplaceMaterialStruct m : replaceMs) {
            copy.replaceMs.add(m.clone());
        }
        return copy;
    }

    @Override
    public String toString() {
        // A main material 100 with substitutes 200 and 300 of priorities 1 and 2 prints as
        // ReplaceStruct{main=100, subs=[200(1) 300(2) ]}, with a space after each substitute.
        StringBuilder sb = new StringBuilder("ReplaceStruct{main=").append(mainReplaceM == null ? null : mainReplaceM.getMaterial()).append(", subs=[");
        for (ReplaceMaterialStruct m : replaceMs) {
            sb.append(m.getMaterial()).append('(').append(m.getPriority()).append(") ");
        }
        return sb.append("]}").toString();
    }
}
