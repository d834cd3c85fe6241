package kd.mmc.mrp.framework.runner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventManager;

/**
 * The live runs of this node: their contexts and event managers by id.
 */
public class MRPCalcManager {
    /**
     * Static, so any code in this JVM finds a run by its id; concurrent maps let threads register
     * and look up at the same time.
     */
    private static final Map<String, IMRPEnvProvider> CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<String, IMRPEventManager> EVENT_MANAGERS = new ConcurrentHashMap<>();

    public static void putContext(String mrpContextId, IMRPEnvProvider ctx) {
        CONTEXTS.put(mrpContextId, ctx);
    }

    /** The context of the run, or null when this node holds none. */
    public static IMRPEnvProvider getContext(String mrpContextId) {
        // Null after removeContext, or before putContext.
        return CONTEXTS.get(mrpContextId);
    }

    public static void removeContext(String mrpContextId) {
        CONTEXTS.remove(mrpContextId);
    }

    public static void putEventManager(String eventManagerId, IMRPEventManager manager) {
        EVENT_MANAGERS.put(eventManagerId, manager);
    }

    /**
     * Null when no manager was put under that id.
     */
    public static IMRPEventManager getEventManager(String eventManagerId) {
        return EVENT_MANAGERS.get(eventManagerId);
    }
}
