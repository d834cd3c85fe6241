package kd.mmc.mrp.model.enums;

/**
 * Keys of the parameters an event carries, and of the data a worker thread keeps for itself.
 */
public enum MultiThreadCacheKey {
    /**
     * The constants carry no values, so only their names and ordinals tell them apart; renaming or
     * reordering one changes those.
     */
    KEY_MATERIAL_ID,
    KEY_MATERIAL_ID_BY_GROUP,
    KEY_LLC,
    KEY_MODEL_ID,
    KEY_RES_CUSTOM_FILTER,
    KEY_IS_SELECT_MATERIAL_PLAN,
    KEY_ENTITY_NUMBER,
    KEY_PO_HEAD_ID,
    KEY_MATERIAL_ROWS,
    KEY_SERVICE_EXCEPTION,
    KEY_SERVICE_EXCEPTION_DETAIL,
    KEY_SERVICE_OK,
    KEY_REPLY_TS,
    KEY_REPLY_RANDOM,
    KEY_REPLY_RC,
    KEY_REPLY_SC,
    KEY_REPLY_DC,
    KEY_DETAILS,
    KEY_REPLY_SAVE_COUNT,
    KEY_MAPPING_START_IDX,
    KEY_MAPPING_END_IDX
}
