/*
 * Stand-in for the partitioned cache service's cache entry event.
 */
package com.tangosol.net.events.partition.cache;

import com.tangosol.net.events.Event;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.util.BinaryEntry;

import java.util.Set;

/**
 * Entries of a cache that changed.
 *
 * @param <K>  the key type
 * @param <V>  the value type
 */
public class EntryEvent<K, V>
        extends Event<EntryEvent.Type>
    {
    /**
     * Create an entry event.
     *
     * @param type          the event type
     * @param setEntries    the changed entries
     * @param aInterceptor  the interceptors
     */
    public EntryEvent(Type type, Set<BinaryEntry> setEntries, EventInterceptor... aInterceptor)
        {
        super(type, aInterceptor);
        f_setEntries = setEntries;
        }

    public Set<BinaryEntry> getEntrySet()
        {
        return f_setEntries;
        }

    /**
     * The entry event types.
     */
    public enum Type
        {
        INSERTED
        }

    // ----- data members ---------------------------------------------------

    /**
     * The changed entries.
     */
    private final Set<BinaryEntry> f_setEntries;
    }
