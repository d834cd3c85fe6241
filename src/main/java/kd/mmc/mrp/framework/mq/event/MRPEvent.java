/*
 * Holds one piece of a run's work: a fresh random id per instance, the run context, node and event
 * manager ids fixed at construction, a reply node id set later, and a parameter map that sender
 * and resolver may read and write from different threads.
 */
package kd.mmc.mrp.framework.mq.event;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * One unit of calculation work sent to a worker, and its reply. The subclass says which kind of work it is.
 */
public abstract class MRPEvent {
    /**
     * Random per instance, so events built from the same ids still differ; the runner keys cached
     * query results by it.
     */
    private final String eventId = UUID.randomUUID().toString();
    private final String mrpContextId;
    private final String nodeId;
    private final String eventManagerId;
    /**
     * Volatile because it is set after construction, so a write on one thread is seen by readers
     * on another.
     */
    private volatile String replyNodeId;
    /**
     * The synchronized wrapper makes each get or put atomic, but a get followed by a put is not;
     * an unset key reads as null.
     */
    private final Map<MultiThreadCacheKey, Object> params = Collections.synchronizedMap(new EnumMap<>(MultiThreadCacheKey.class));

    protected MRPEvent(String mrpContextId, String nodeId, String eventManagerId) {
        this.mrpContextId = mrpContextId;
        this.nodeId = nodeId;
        this.eventManagerId = eventManagerId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getMrpContextId() {
        return mrpContextId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getEventManagerId() {
        return eventManagerId;
    }

    public String getReplyNodeId() {
        return replyNodeId;
    }

    public void setReplyNodeId(String replyNodeId) {
        this.replyNodeId = replyNodeId;
    }

    public Object getParam(MultiThreadCacheKey key) {
        return params.get(key);
    }

    public void setParam(MultiThreadCacheKey key, Object value) {
        params.put(key, value);
    }
}
