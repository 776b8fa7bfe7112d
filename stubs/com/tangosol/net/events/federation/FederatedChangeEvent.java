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
     * @param sParticipant  the participant name
     * @param mapChanges    the change records by cache name
     * @param aInterceptor  the interceptors
     */
    public FederatedChangeEvent(Type type, String sParticipant,
            Map<String, Iterable<ChangeRecord<Object, Object>>> mapChanges, EventInterceptor... aInterceptor)
        {
        super(type, aInterceptor);
        f_sParticipant = sParticipant;
        f_mapChanges   = mapChanges;
        }

    public String getParticipant()
        {
        return f_sParticipant;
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
     * The participant name.
     */
    private final String f_sParticipant;

    /**
     * The change records by cache name.
     */
    private final Map<String, Iterable<ChangeRecord<Object, Object>>> f_mapChanges;
    }
