package kd.mmc.mrp.framework.mq.event;

/**
 * Saves what the balance of one material (KEY_MATERIAL_ID) cached, of the kind KEY_MODEL_ID names: plan orders,
 * details (under the header KEY_PO_HEAD_ID) or reserves; or deletes the orders of the ids in KEY_MATERIAL_ROWS.
 */
public class MRPDataSaveEvent extends MRPEvent {
    /**
     * KEY_MODEL_ID is empty for plan orders, or "detail", "simulate", "reserve" or a "-clear"
     * name.
     */
    public MRPDataSaveEvent(String mrpContextId, String nodeId, String eventManagerId) {
        super(mrpContextId, nodeId, eventManagerId);
    }
}
