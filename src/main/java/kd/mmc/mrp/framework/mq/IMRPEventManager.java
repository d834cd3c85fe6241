package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * The event channel of a run: calculation events out to the workers, replies back to the master.
 */
public interface IMRPEventManager {
    /** Whether a worker replied with a failure. */
    boolean isFailed();

    /**
     * The message and stack of the failure isFailed reports.
     */
    String getErrMsg();

    StackTraceElement[] getErrStack();

    void publishCalcEvent(MRPEvent event, boolean flag);

    void publishControlEvent(MRPEvent event);

    /** Takes a worker's reply. */
    void onMessage(MRPEvent event);
}
