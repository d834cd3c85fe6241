package kd.mmc.mrp.integrate.entity;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * Facts about a run's kind and messages of the models.
 */
public class ModelUtil {

    /** Whether the run calculates MRP. */
    public static boolean isMrpCalc(IMRPEnvProvider ctx) {
        return ctx.isMRP();
    }

    /** The message for a material with no inventory level entry. */
    public static String getMtInvNf() {
        // The text is looked up by the key ModelUtil_0 in the resource project
        // "mmc-mrp-mservice-calcnode"; the literal is its fallback.
        return ResManager.loadKDString("物料无库存水位设置。", "ModelUtil_0", "mmc-mrp-mservice-calcnode", new Object[0]);
    }
}
