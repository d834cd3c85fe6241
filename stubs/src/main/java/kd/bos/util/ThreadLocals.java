/* Stand-in for the platform's thread-local registry (kd.bos.util): thread-locals that are released together. */
package kd.bos.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ThreadLocals {
    private static final Set<ThreadLocal<?>> REGISTERED = new CopyOnWriteArraySet<>();

    public static <T> ThreadLocal<T> create() {
        ThreadLocal<T> local = new ThreadLocal<>();
        REGISTERED.add(local);
        return local;
    }

    public static void release() {
        for (ThreadLocal<?> local : REGISTERED) {
            local.remove();
        }
    }
}
