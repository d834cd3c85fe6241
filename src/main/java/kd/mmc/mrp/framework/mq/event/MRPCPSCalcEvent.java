package kd.mmc.mrp.framework.mq.event;

/**
 * Works out how much of each requirement of one material (KEY_MATERIAL_ID) can be completed from the supplies, and
 * by when.
 */
public class MRPCPSCalcEvent extends MRPEvent {
    /**
     * The runner sets KEY_MATERIAL_ID and sends one event per material.
     */
    public MRPCPSCalcEvent(String mrpContextId, String nodeId, String eventManagerId) {
        super(mrpContextId, nodeId, eventManagerId);
    }
}
