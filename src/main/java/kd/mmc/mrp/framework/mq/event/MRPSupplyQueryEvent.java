package kd.mmc.mrp.framework.mq.event;

/**
 * Loads the rows of a supply resource model (KEY_MODEL_ID) into the run's cache.
 */
public class MRPSupplyQueryEvent extends MRPEvent {
    /**
     * The runner sets the supply model id in KEY_MODEL_ID after construction.
     */
    public MRPSupplyQueryEvent(String mrpContextId, String nodeId, String eventManagerId) {
        super(mrpContextId, nodeId, eventManagerId);
    }
}
