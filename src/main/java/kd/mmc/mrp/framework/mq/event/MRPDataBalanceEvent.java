package kd.mmc.mrp.framework.mq.event;

/**
 * Balances the requirements and supplies of one material (KEY_MATERIAL_ID) of a low-level code (KEY_LLC), and
 * caches the plan orders, details and the dependent requirements of the next level.
 */
public class MRPDataBalanceEvent extends MRPEvent {
    /**
     * KEY_LLC holds the level; a substitute group also sets KEY_MATERIAL_ID_BY_GROUP.
     */
    public MRPDataBalanceEvent(String mrpContextId, String nodeId, String eventManagerId) {
        super(mrpContextId, nodeId, eventManagerId);
    }
}
