package kd.mmc.mrp.framework;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.integrate.MRPDataFetcher;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * The context of one MRP run: its identity and state, configuration, services and data.
 */
public interface IMRPEnvProvider {
    String getMRPContextId();

    String getRunLogNumber();

    /** The run's mrp_caculate_log row. */
    DynamicObject getRunLog();

    boolean isShutdown();

    void setShutdown();

    /** Records that the run's master was lost. */
    void onMasterLost();

    /** Releases what a worker's context holds. */
    void tearDown();

    /** Rebuilds a worker's context from the run's cache. */
    void restore(String mrpContextId);

    /** Reloads the BOM table from the run's cache. */
    void restoreBOM();

    IMRPEventManager getMQManager();

    Object getCfgValue(EnvCfgItem item);

    void setCurrentResolveMaterial(String materialId);

    Long getCurrentResolveMaterial();

    MRPDataFetcher createDataFetcher();

    /** The resolver that filters and splits fetched rows; null when none is configured. */
    IMRPDataSourceResolver getDataSourceResolver();

    <T> T getService(Class<T> cls);
}
