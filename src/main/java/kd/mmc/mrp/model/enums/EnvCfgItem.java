package kd.mmc.mrp.model.enums;

/**
 * Run configuration items, each with its typed default. The run's input may override any of them.
 */
public enum EnvCfgItem {
    /** "1" turns on the detailed timing log. */
    RECORD_DETAIL_LOG("0"),
    /** "SURPLUS_ADJUST" or "RECEIVE_ADJUST"; blank is neither. */
    MRP_BALANCE_TYPE(""),
    /** "REQUIRE_ADJUST" runs the safety-stock advance step. */
    SAFE_INV_REQUIRE_APPLY_MODE(""),
    /** "EARLIEST_REQUIREDATE" starts the safety-stock advance at the earliest requirement date. */
    SAFE_INV_ADVANCE_START_DATE(""),
    /** "EXCLUDE_ROP": stock exactly at the reorder point or minimum counts as sufficient. */
    INV_PLAN_CALC_SETTINGS(""),
    /** "SINGLE": inventory plans do not split plan orders. */
    INV_PLAN_ORDER_SETTINGS(""),
    /** "BY_SPLIT" saves the balance details in batches. */
    DETAIL_SAVING_MODE(""),
    /** "SYSDATE" moves past requirement dates to the plan date. */
    REQUIRE_BILL_DATE_ADJUST_TYPE(""),
    /**
     * From here the defaults are Integers; writing a default as another numeric type changes the
     * default's runtime class.
     */
    DETAIL_SAVING_BATCH(5000),
    PLAN_ORDER_SAVE_BATCH(1000),
    RETRY_CNT_BY_CLEAR_FAILURE(3),
    /** Rows per cached chunk of a query. */
    MEM_DATA_STORE_CNT(10000),
    MRP_THREAD_COUNT(4),
    /** Minutes between two memory checks. */
    DYNAMIC_GC_INTERVAL(5),
    /**
     * From here the items are Boolean switches, all off by default except MAIN_INST_CALC_ENABLED.
     */
    DYNAMIC_GC_ENABLED(false),
    MAIN_INST_CALC_ENABLED(true),
    MULTI_THREAD_ENABLED(false),
    MQ_EVENT_BLOCK_ENABLED(false),
    USE_DISTRIBUTION_MODE(false),
    DYNAMIC_BOM_RESTORE(false),
    ENABLE_MATERIAL_EXT_PROPS(false),
    SUPPLY_ROLL_OVER_ENABLED(false),
    ENABLE_FAST_SUPLLY_SEARCH_MODE(false),
    INV_LEVEL_CALC(false),
    /** true takes the extended balance and dependent-requirement steps; MRP_BALANCE_TYPE keeps its meaning in both. */
    EXTENDED_BALANCE_ENABLED(false),
    MRP_CONSIDER_PRO_VERSION_TO_BOM(false),
    FILTER_BOM_BY_REQUIRE_MATERIAL(false);

    private final Object defaultValue;

    EnvCfgItem(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * This is the declared default only; the run's input may override it, so it is not always the
     * value in effect.
     */
    public Object getDefaultValue() {
        return defaultValue;
    }
}
