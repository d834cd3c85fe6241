/*
 * Gives the titles of the calculation steps, each loaded by its own key from one resource project,
 * with the literal text passed in as the key's description.
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * The titles of the calculation steps.
 */
public class Tips {
    /**
     * Every title is looked up in this project, so the keys Tips_0 to Tips_4 belong to it.
     */
    private static final String PROJECT = "mmc-mrp-mservice-calcnode";

    public static String getCalQtySupplyorg() {
        return ResManager.loadKDString("计算供应组织", "Tips_0", PROJECT, new Object[0]);
    }

    public static String getInitRequirePriorityLevel() {
        return ResManager.loadKDString("计算需求优先级", "Tips_1", PROJECT, new Object[0]);
    }

    public static String getApplyMergeRule() {
        return ResManager.loadKDString("应用需求合并规则", "Tips_2", PROJECT, new Object[0]);
    }

    public static String getCreateDependentReq() {
        return ResManager.loadKDString("生成相关需求", "Tips_3", PROJECT, new Object[0]);
    }

    public static String getDataBalance() {
        return ResManager.loadKDString("供需平衡", "Tips_4", PROJECT, new Object[0]);
    }
}
