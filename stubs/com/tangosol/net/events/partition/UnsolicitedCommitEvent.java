/*
 * Stand-in for the partitioned cache service's unsolicited commit event.
 */
package com.tangosol.net.events.partition;

import com.tangosol.net.events.Event;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.util.BinaryEntry;

import java.util.Set;

/**
 * The entries changed by other than a request (such as expiry or eviction).
 */
public class UnsolicitedCommitEvent
        extends Event<UnsolicitedCommitEvent.Type>
    {
    /**
     * Create an unsolicited commit event.
     *
     * @param type          the event type
     * @param setEntries    the changed entries
     * @param aInterceptor  the interceptors
     */
    public UnsolicitedCommitEvent(Type type, Set<BinaryEntry> setEntries, EventInterceptor... aInterceptor)
        {
        super(type, aInterceptor);
        f_setEntries = setEntries;
        }

    public Set<BinaryEntry> getEntrySet()
        {
        return f_setEntries;
        }

    /**
     * The unsolicited commit event types.
     */
    public enum Type
        {
        COMMITTED
        }

    // ----- data members ---------------------------------------------------

    /**
     * The changed entries.
     */
    private final Set<BinaryEntry> f_setEntries;
    }
