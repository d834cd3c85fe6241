package kd.mmc.mrp.framework.mq.event;

/**
 * Loads the rows of the BOM resource model (KEY_MODEL_ID) into the run's cache.
 */
public class MRPBOMQueryEvent extends MRPEvent {
    /**
     * The runner sets the BOM model id in KEY_MODEL_ID after construction.
     */
    public MRPBOMQueryEvent(String mrpContextId, String nodeId, String eventManagerId) {
        super(mrpContextId, nodeId, eventManagerId);
    }
}
