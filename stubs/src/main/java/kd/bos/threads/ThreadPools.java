/* Stand-in for the platform's thread pools (kd.bos.threads): daemon threads carrying the caller's request context. */
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final Map<String, ThreadPool> POOLS = new ConcurrentHashMap<>();
    private static final AtomicInteger SEQ = new AtomicInteger();

    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(task, name + "-" + SEQ.incrementAndGet());
        t.setDaemon(true);
        t.start();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext rc = RequestContext.get();
        executeOnce(name, () -> {
            RequestContext.set(rc);
            task.run();
        });
    }

    public static ThreadPool getOrCreateFixedThreadPool(String name, int nThreads) {
        return POOLS.computeIfAbsent(name, k -> new ThreadPool(Executors.newFixedThreadPool(nThreads, r -> {
            Thread t = new Thread(r, k + "-" + SEQ.incrementAndGet());
            t.setDaemon(true);
            return t;
        })));
    }
}
