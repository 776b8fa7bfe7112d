/*
 * Stand-in for the federated cache service's journal tracing.
 */
package com.tangosol.internal.federation.util;

import com.tangosol.net.CacheFactory;

import java.util.function.Supplier;

/**
 * Traces journal events when enabled, and logs.
 */
public abstract class JournalTrace
    {
    public static boolean isEnabled()
        {
        return s_fEnabled;
        }

    /**
     * Log a journal event if tracing is enabled.
     *
     * @param event     the event
     * @param nPid      the partition
     * @param sTargets  the destinations, or null
     * @param supplier  the details, or null
     */
    public static void trace(Event event, int nPid, String sTargets, Supplier<String> supplier)
        {
        if (isEnabled())
            {
            log(event + " partition " + nPid + (sTargets == null ? "" : " to " + sTargets)
                + (supplier == null ? "" : ": " + supplier.get()), CacheFactory.LOG_DEBUG);
            }
        }

    public static void log(String sMessage, int nLevel)
        {
        CacheFactory.log(sMessage, nLevel);
        }

    /**
     * The traced journal events.
     */
    public enum Event
        {
        JOURNAL_RECORD_CREATED, PARTITION_ARRIVED
        }

    // ----- data members ---------------------------------------------------

    /**
     * True if tracing is enabled, by the system property "journal.trace".
     */
    private static final boolean s_fEnabled = Boolean.getBoolean("journal.trace");
    }
