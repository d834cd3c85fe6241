package kd.mmc.mrp.framework.mq.resolver;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * Does the work of one event in a run's context.
 */
public interface IEventResolver {
    /**
     * The event's params hold the inputs of the work; ctx is the run's context.
     */
    void execute(MRPEvent event, IMRPEnvProvider ctx);
}
