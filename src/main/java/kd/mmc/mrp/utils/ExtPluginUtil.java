package kd.mmc.mrp.utils;

import kd.bos.extplugin.PluginProxy;

/**
 * The extension plugins of the calculation's extension points.
 */
public class ExtPluginUtil {

    /** The plugin registered for the extension point, else the default implementation (which may be null). */
    public static <T> T getProxyPlugin(T defaultImpl, Class<T> extPointType, String extPointName, Object filter) {
        // Only the first of the results the proxy returns is handed back.
        return PluginProxy.create(defaultImpl, extPointType, extPointName, filter).callReplaceIfPresent(p -> p).get(0);
    }
}
