package kd.mmc.mrp.framework.mq.event;

/**
 * Loads the rows of a requirement resource model (KEY_MODEL_ID) into the run's cache.
 */
public class MRPRequireQueryEvent extends MRPEvent {
    /**
     * The runner sets the requirement model id in KEY_MODEL_ID after construction.
     */
    public MRPRequireQueryEvent(String mrpContextId, String nodeId, String eventManagerId) {
        super(mrpContextId, nodeId, eventManagerId);
    }
}
