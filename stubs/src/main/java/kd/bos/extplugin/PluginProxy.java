/*
 * Stand-in for the platform's extension-plugin proxy (kd.bos.extplugin). No extension is registered here, so a call
 * gives the default implementation's result, as a one-element list.
 */
package kd.bos.extplugin;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultImpl;

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> extPointType, String extPointName, Object filter) {
        return new PluginProxy<>(defaultImpl);
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return Collections.singletonList(call.apply(defaultImpl));
    }
}
