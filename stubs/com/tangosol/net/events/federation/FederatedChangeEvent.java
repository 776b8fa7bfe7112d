/*
 * Stand-in for the federated cache service's change event.
 */
package com.tangosol.net.events.federation;

import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.net.events.Event;
import com.tangosol.net.events.EventInterceptor;

import java.util.Map;

/**
 * The change records of a federated change, by cache name.
 */
public class FederatedChangeEvent
        extends Event<FederatedChangeEvent.Type>
    {
    /**
     * Create a change event.
     *
     * @param type          the event type
     * @param mapChanges    the change records by cache name
     * @param aInterceptor  the interceptors
     */
    public FederatedChangeEvent(Type type,
            Map<String, Iterable<ChangeRecord<Object, Object>>> mapChanges, EventInterceptor... aInterceptor)
        {
        super(type, aInterceptor);
        f_mapChanges = mapChanges;
        }

    public Map<String, Iterable<ChangeRecord<Object, Object>>> getChanges()
        {
        return f_mapChanges;
        }

    /**
     * The change event types.
     */
    public enum Type
        {
        COMMITTING_LOCAL
        }

    // ----- data members ---------------------------------------------------

    /**
     * The change records by cache name.
     */
    private final Map<String, Iterable<ChangeRecord<Object, Object>>> f_mapChanges;
    }
