package kd.mmc.mrp.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * Watches the state of a run for a worker: whether the master ended the run or a worker failed, and tells the
 * worker through its callback. The state is shared by every worker of the run on this node; the master runs in
 * this process, so it cannot be lost while a worker lives.
 */
public class MRPCalcStateManager {
    private static final Log logger = LogFactory.getLog(MRPCalcStateManager.class);
    /**
     * Static and keyed by run id, so every manager of the same run in this process sees one state;
     * nothing here removes an entry.
     */
    private static final Map<String, State> STATES = new ConcurrentHashMap<>();
    private static final long CHECK_INTERVAL = 1000L;
    private final String mrpContextId;
    private final CallBack callback;
    private volatile boolean stopped;

    public interface CallBack {
        void masterLost();

        void masterTerminated();

        void workerTerminated();

        void manuTerminated();
    }

    private enum State {
        MASTER_TERMINATED, WORKER_TERMINATED
    }

    public MRPCalcStateManager(String mrpContextId, CallBack callback) {
        this.mrpContextId = mrpContextId;
        this.callback = callback;
    }

    /** The master ends the run: the workers stop. */
    public static void setMasterTerminated(String mrpContextId) {
        // putIfAbsent: the first end recorded wins, so a later worker failure does not replace the
        // master's end, nor the reverse.
        STATES.putIfAbsent(mrpContextId, State.MASTER_TERMINATED);
    }

    /** Marks the run failed by this worker; the text is the failure's stack. */
    public void setTerminated(String exceptionText) {
        logger.warn("mrp run " + mrpContextId + " terminated by a worker: " + exceptionText);
        STATES.putIfAbsent(mrpContextId, State.WORKER_TERMINATED);
    }

    public boolean isMasterTerminated() {
        return STATES.get(mrpContextId) == State.MASTER_TERMINATED;
    }

    public boolean isMasterLost() {
        // Always false, so this class never calls masterLost; the class note says why the master
        // cannot be lost.
        return false;
    }

    public boolean isWorkerTerminated() {
        return STATES.get(mrpContextId) == State.WORKER_TERMINATED;
    }

    /** Starts the thread that calls back once the run is ended by the master or by a failed worker. */
    public void startWorkerCheckThread() {
        // Checks about once a second; at most one callback is made, and the thread ends after it
        // or once stopped.
        ThreadPools.executeOnce("MRPCalcState-" + mrpContextId, () -> {
            while (!stopped) {
                if (isMasterTerminated()) {
                    callback.masterTerminated();
                    return;
                } else if (isWorkerTerminated()) {
                    callback.workerTerminated();
                    return;
                }
                pause(CHECK_INTERVAL);
            }
        });
    }

    /** Starts the thread that asks for a garbage collection at the interval given while the worker runs. */
    public void startMemoryCheckThread(long intervalMs) {
        ThreadPools.executeOnce("MRPCalcMemory-" + mrpContextId, () -> {
            while (!stopped) {
                // The pause comes first, so the first collection is asked for one interval after
                // the start.
                pause(intervalMs);
                System.gc();
            }
        });
    }

    public void stopWorkerThread() {
        // volatile, so both threads see it on their next pass, after at most one pause.
        stopped = true;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again for the pool thread; the loop itself runs on until
            // stopped.
            Thread.currentThread().interrupt();
        }
    }
}
