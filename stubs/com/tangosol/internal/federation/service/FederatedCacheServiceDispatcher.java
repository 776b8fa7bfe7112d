/*
 * Stand-in for the federated cache service's change event dispatcher.
 */
package com.tangosol.internal.federation.service;

import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.net.events.federation.FederatedChangeEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches change events to the interceptors subscribed to their type.
 */
public class FederatedCacheServiceDispatcher
    {
    /**
     * Subscribe an interceptor to a change event type.
     */
    public void subscribe(FederatedChangeEvent.Type type, EventInterceptor interceptor)
        {
        f_mapInterceptors.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(interceptor);
        }

    public boolean isSubscribed(FederatedChangeEvent.Type type)
        {
        return f_mapInterceptors.containsKey(type);
        }

    /**
     * Run the interceptors subscribed to the type over a new change event.
     *
     * @param type          the event type
     * @param sParticipant  the participant name
     * @param mapChanges    the change records by cache name
     */
    public void dispatchFederatedChangeEvent(FederatedChangeEvent.Type type, String sParticipant,
            Map<String, Iterable<ChangeRecord<Object, Object>>> mapChanges)
        {
        new FederatedChangeEvent(type, mapChanges,
                f_mapInterceptors.getOrDefault(type, List.of()).toArray(new EventInterceptor[0])).nextInterceptor();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The subscribed interceptors by event type.
     */
    private final Map<FederatedChangeEvent.Type, List<EventInterceptor>> f_mapInterceptors = new ConcurrentHashMap<>();
    }
