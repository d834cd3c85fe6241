package kd.mmc.mrp.framework.mq;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * The event manager of a run, in process: calculation events wait in a queue for the consumer that delivers them
 * to the workers, and replies are recorded with the first failure's message and stack.
 */
public class MRPEventManager implements IMRPEventManager {
    private final String id;
    private final LinkedBlockingQueue<MRPEvent> calcEvents = new LinkedBlockingQueue<>();
    private final List<MRPEvent> replies = new ArrayList<>();
    /**
     * volatile so isFailed can be read without the lock; the message and stack are read under it.
     */
    private volatile boolean failed;
    private String errMsg;
    private StackTraceElement[] errStack;

    public MRPEventManager(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public synchronized String getErrMsg() {
        return errMsg;
    }

    @Override
    public synchronized StackTraceElement[] getErrStack() {
        return errStack;
    }

    @Override
    public void publishCalcEvent(MRPEvent event, boolean flag) {
        // The queue is unbounded, so publishing never blocks.
        calcEvents.add(event);
    }

    /** The next published calculation event, or null when none came within the time given. */
    public MRPEvent pollCalcEvent(long millis) throws InterruptedException {
        return calcEvents.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void publishControlEvent(MRPEvent event) {
        // The reply goes to the manager the event names, which need not be this one.
        MRPCalcManager.getEventManager(event.getEventManagerId()).onMessage(event);
    }

    @Override
    public synchronized void onMessage(MRPEvent event) {
        replies.add(event);
        // Only the first failure is recorded; a reply whose flag is missing or anything but "true"
        // counts as a failure.
        if (!failed && !"true".equals(event.getParam(MultiThreadCacheKey.KEY_SERVICE_OK))) {
            failed = true;
            errMsg = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL));
            Object stack = event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION);
            // The stack arrives as a JSON array of stack elements.
            errStack = stack == null ? null : JSON.parseArray(stack.toString(), StackTraceElement.class).toArray(new StackTraceElement[0]);
        }
        // Wakes awaitReplies after every reply, not only after failures.
        notifyAll();
    }

    /** The replies received so far, oldest first. */
    public synchronized List<MRPEvent> getReplies() {
        return new ArrayList<>(replies);
    }

    /** Waits until each of the events has replied or a failure is recorded. */
    public synchronized void awaitReplies(List<? extends MRPEvent> events) throws InterruptedException {
        // Returns as soon as any failure is recorded, even one from an event not in the list.
        while (!failed && !hasReplied(events)) {
            // The timeout makes the check repeat even when no notify comes.
            wait(100);
        }
    }

    public synchronized boolean hasReplied(List<? extends MRPEvent> events) {
        for (MRPEvent event : events) {
            boolean found = false;
            for (MRPEvent reply : replies) {
                // Matched by event id, so any reply carrying the same id counts.
                found |= reply.getEventId().equals(event.getEventId());
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
