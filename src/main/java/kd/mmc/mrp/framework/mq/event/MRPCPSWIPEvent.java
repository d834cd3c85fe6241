package kd.mmc.mrp.framework.mq.event;

/**
 * Turns the work-in-process supplies of one material (KEY_MATERIAL_ID) of one bill type (KEY_ENTITY_NUMBER) into
 * requirements, for the complete-set calculation.
 */
public class MRPCPSWIPEvent extends MRPEvent {
    /**
     * One event per material and bill type; KEY_ENTITY_NUMBER names the bill.
     */
    public MRPCPSWIPEvent(String mrpContextId, String nodeId, String eventManagerId) {
        super(mrpContextId, nodeId, eventManagerId);
    }
}
