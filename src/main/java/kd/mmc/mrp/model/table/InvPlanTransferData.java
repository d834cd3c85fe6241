package kd.mmc.mrp.model.table;

/**
 * An inventory plan's transfer between orgs. The inventory plan step holds none yet.
 */
public class InvPlanTransferData {
}
