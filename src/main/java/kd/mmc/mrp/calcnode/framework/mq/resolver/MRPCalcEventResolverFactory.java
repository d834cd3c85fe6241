/*
 * Holds a static table from each event class to a resolver constructor, filled once when the class
 * loads and only read afterwards; initResolver looks up the event's runtime class in it and runs
 * the constructor it finds, so resolvers are not reused between events.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSCalcResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSWIPSupply2RequireResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPBOMDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPSupplyDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.save.MRPDataSaveResolver;
import kd.mmc.mrp.framework.mq.event.MRPBOMQueryEvent;
import kd.mmc.mrp.framework.mq.event.MRPCPSCalcEvent;
import kd.mmc.mrp.framework.mq.event.MRPCPSWIPEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPRequireQueryEvent;
import kd.mmc.mrp.framework.mq.event.MRPSupplyQueryEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;

/**
 * Picks the resolver of an event by the event's class; each event gets a new resolver.
 */
public class MRPCalcEventResolverFactory {
    /**
     * Keys are exact classes: the lookup uses getClass, so a subclass of a registered event finds
     * no entry.
     */
    private static final Map<Class<? extends MRPEvent>, Supplier<IEventResolver>> RESOLVERS = new HashMap<>();

    static {
        RESOLVERS.put(MRPRequireQueryEvent.class, MRPRequireDataQueryResolver::new);
        RESOLVERS.put(MRPSupplyQueryEvent.class, MRPSupplyDataQueryResolver::new);
        RESOLVERS.put(MRPBOMQueryEvent.class, MRPBOMDataQueryResolver::new);
        RESOLVERS.put(MRPDataBalanceEvent.class, MRPDataBalanceResolver::new);
        RESOLVERS.put(MRPDataSaveEvent.class, MRPDataSaveResolver::new);
        RESOLVERS.put(MRPCPSWIPEvent.class, CPSWIPSupply2RequireResolver::new);
        RESOLVERS.put(MRPCPSCalcEvent.class, CPSCalcResolver::new);
    }

    public static IEventResolver initResolver(MRPEvent event) {
        Supplier<IEventResolver> resolver = RESOLVERS.get(event.getClass());
        // An event class that is not registered here fails at once instead of returning null; a
        // null event already throws NullPointerException at getClass.
        if (resolver == null) {
            throw new IllegalArgumentException("no resolver for " + event.getClass().getName());
        }
        // Each get runs the constructor, so per-event state, such as the prefix a query resolver
        // sets, is not shared between calls.
        return resolver.get();
    }
}
