package kd.mmc.mrp.integrate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * The context of one MRP run, built by MRPIntegrateFactory from the run log.
 */
public class KDCloudMRPEnv implements IMRPEnvProvider {
    private static final Log logger = LogFactory.getLog(KDCloudMRPEnv.class);
    private final DynamicObject runLog;
    private final String mrpContextId;
    private final Map<EnvCfgItem, Object> config;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final IMRPEventManager mqManager;
    /** The material of the event each worker thread resolves. */
    private final ThreadLocal<Long> currentResolveMaterial = new ThreadLocal<>();
    private volatile boolean shutdown;

    public KDCloudMRPEnv(DynamicObject runLog, Map<EnvCfgItem, Object> config) {
        this.runLog = runLog;
        this.mrpContextId = runLog.getString("mrpid");
        this.config = config;
        this.mqManager = new MRPEventManager(mrpContextId);
    }

    @Override
    public String getMRPContextId() {
        return mrpContextId;
    }

    @Override
    public String getRunLogNumber() {
        return runLog.getString("number");
    }

    @Override
    public DynamicObject getRunLog() {
        return runLog;
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public void setShutdown() {
        shutdown = true;
    }

    @Override
    public void onMasterLost() {
        logger.warn("MRP run " + getRunLogNumber() + " (ctxId=" + mrpContextId + ") lost its master");
    }

    @Override
    public void tearDown() {
        services.clear();
    }

    /** Registers the context built on this worker node, so the pool threads of the run find it. */
    @Override
    public void restore(String mrpContextId) {
        MRPCalcManager.putContext(mrpContextId, this);
        restoreBOM();
    }

    @Override
    public void restoreBOM() {
    }

    @Override
    public IMRPEventManager getMQManager() {
        return mqManager;
    }

    @Override
    public Object getCfgValue(EnvCfgItem item) {
        return config.get(item);
    }

    @Override
    public void setCurrentResolveMaterial(String materialId) {
        currentResolveMaterial.set(materialId == null ? null : Long.valueOf(materialId));
    }

    @Override
    public Long getCurrentResolveMaterial() {
        return currentResolveMaterial.get();
    }

    @Override
    public MRPDataFetcher createDataFetcher() {
        return new MRPDataFetcher();
    }

    @Override
    public IMRPDataSourceResolver getDataSourceResolver() {
        return null;
    }

    @Override
    public <T> T getService(Class<T> cls) {
        return cls.cast(services.get(cls));
    }

    public <T> void putService(Class<T> cls, T service) {
        services.put(cls, service);
    }
}
