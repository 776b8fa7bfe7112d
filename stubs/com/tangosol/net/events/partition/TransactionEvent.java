/*
 * Stand-in for the partitioned cache service's transaction event.
 */
package com.tangosol.net.events.partition;

import com.tangosol.net.events.Event;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.util.BinaryEntry;

import java.util.Set;

/**
 * The entries a storage transaction changed.
 */
public class TransactionEvent
        extends Event<TransactionEvent.Type>
    {
    /**
     * Create a transaction event.
     *
     * @param type          the event type
     * @param setEntries    the changed entries
     * @param aInterceptor  the interceptors
     */
    public TransactionEvent(Type type, Set<BinaryEntry> setEntries, EventInterceptor... aInterceptor)
        {
        super(type, aInterceptor);
        f_setEntries = setEntries;
        }

    public Set<BinaryEntry> getEntrySet()
        {
        return f_setEntries;
        }

    /**
     * The transaction event types.
     */
    public enum Type
        {
        COMMITTING
        }

    // ----- data members ---------------------------------------------------

    /**
     * The changed entries.
     */
    private final Set<BinaryEntry> f_setEntries;
    }
