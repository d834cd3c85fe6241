package kd.mmc.mrp.calcnode.framework.thread;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Resolves one event on a pool thread of the run's worker, as the worker's own loop would, and then calls back
 * with whether it succeeded; the callback runs also when resolving fails.
 */
class MRPMutilCallable implements Callable<Boolean> {
    private final MRPEvent event;
    private final String mrpContextId;
    private final Consumer<Boolean> done;

    MRPMutilCallable(MRPEvent event, String mrpContextId, Consumer<Boolean> done) {
        this.event = event;
        this.mrpContextId = mrpContextId;
        this.done = done;
    }

    @Override
    public Boolean call() {
        boolean ok = false;
        try {
            // The worker that owns this event resolves it, with the run's context looked up by id
            // when the call runs.
            MRPCalcWorker.getOrCreateWorkder(event).resolveEvent(MRPCalcManager.getContext(mrpContextId), () -> event);
            // Success is only the flag the resolving left on the event; a missing or other value
            // counts as failure.
            ok = "true".equals(event.getParam(MultiThreadCacheKey.KEY_SERVICE_OK));
        } finally {
            // Runs on every path, so an exception still reports false before it propagates.
            done.accept(ok);
        }
        return ok;
    }
}
