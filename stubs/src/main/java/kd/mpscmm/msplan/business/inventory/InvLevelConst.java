/* Stand-in for the planning application's inventory level constants (kd.mpscmm). */
package kd.mpscmm.msplan.business.inventory;

public class InvLevelConst {
    /** How an inventory level is kept: by a reorder point or between a minimum and a maximum. */
    public enum PlanType {
        REORDER,
        MAXMIN
    }
}
