package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * One material of a replacement group: the main material or a substitute, with its priority and, while a balance
 * runs, the requirement rows of the material.
 */
public class ReplaceMaterialStruct implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private Long material;
    private Integer priority;
    /**
     * Java serialization skips transient fields. A deserialized object has both fields null,
     * repMaterials included, because field initializers do not run then.
     */
    private transient RequireRowData requireRowData;
    private transient Map<String, RequireRowData> repMaterials = new LinkedHashMap<>();

    public ReplaceMaterialStruct() {
    }

    public ReplaceMaterialStruct(Long material, Integer priority) {
        this.material = material;
        this.priority = priority;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /** The requirement of this material; null until a dependent requirement of it is made. */
    @JSONField(serialize = false)
    public RequireRowData getRequireRowData() {
        return requireRowData;
    }

    public void setRequireRowData(RequireRowData requireRowData) {
        this.requireRowData = requireRowData;
    }

    /** The requirements of this material by their flex property. */
    @JSONField(serialize = false)
    public Map<String, RequireRowData> getRepMaterials() {
        return repMaterials;
    }

    @Override
    public ReplaceMaterialStruct clone() {
        // The copy is shallow. It shares the RequireRowData objects, but its repMaterials map is
        // its own, so adding to one map leaves the other unchanged.
        ReplaceMaterialStruct copy = new ReplaceMaterialStruct(material, priority);
        copy.requireRowData = requireRowData;
        copy.repMaterials.putAll(repMaterials);
        return copy;
    }
}
