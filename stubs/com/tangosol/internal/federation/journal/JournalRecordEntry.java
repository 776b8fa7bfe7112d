/*
 * Stand-in for the federated cache service's journal entry: one changed cache entry, serializable.
 */
package com.tangosol.internal.federation.journal;

import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.Binary;

import java.io.Serializable;

/**
 * The change of one cache entry as it is journaled; the context is not serialized.
 */
public class JournalRecordEntry
        implements Serializable
    {
    /**
     * Create a journal entry.
     *
     * @param sCacheName          the cache name
     * @param binKey              the binary key
     * @param binValue            the binary value (null for a delete)
     * @param binOrigValue        the original binary value
     * @param ctx                 the backing map manager context
     * @param sSourceParticipant  the participant the change came from, null if local
     * @param lExpiry             the expiry
     */
    public JournalRecordEntry(String sCacheName, Binary binKey, Binary binValue, Binary binOrigValue,
            BackingMapManagerContext ctx, String sSourceParticipant, long lExpiry)
        {
        f_sCacheName         = sCacheName;
        f_binKey             = binKey;
        f_binValue           = binValue;
        m_binOrigValue       = binOrigValue;
        f_ctx                = ctx;
        f_sSourceParticipant = sSourceParticipant;
        f_lExpiry            = lExpiry;
        }

    public String getCacheName()
        {
        return f_sCacheName;
        }

    public Binary getBinaryKey()
        {
        return f_binKey;
        }

    public Binary getBinaryValue()
        {
        return f_binValue;
        }

    public Binary getOriginalBinaryValue()
        {
        return m_binOrigValue;
        }

    public BackingMapManagerContext getContext()
        {
        return f_ctx;
        }

    public BackingMapContext getBackingMapContext()
        {
        return f_ctx.getBackingMapContext(f_sCacheName);
        }

    public String getSourceParticipant()
        {
        return f_sSourceParticipant;
        }

    public long getExpiry()
        {
        return f_lExpiry;
        }

    /**
     * Keep the original value only when old values are sent.
     *
     * @return this entry
     */
    public JournalRecordEntry setSendOldValue(boolean fSendOldValue)
        {
        if (!fSendOldValue)
            {
            m_binOrigValue = null;
            }
        return this;
        }

    @Override
    public String toString()
        {
        return "JournalRecordEntry{" + f_sCacheName + ", key=" + f_binKey + ", value=" + f_binValue
               + ", original=" + m_binOrigValue + ", source=" + f_sSourceParticipant + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The cache name.
     */
    private final String f_sCacheName;

    /**
     * The binary key.
     */
    private final Binary f_binKey;

    /**
     * The binary value.
     */
    private final Binary f_binValue;

    /**
     * The original binary value, or null when it is not sent.
     */
    private Binary m_binOrigValue;

    /**
     * The backing map manager context (not serialized).
     */
    private final transient BackingMapManagerContext f_ctx;

    /**
     * The participant the change came from, null if local.
     */
    private final String f_sSourceParticipant;

    /**
     * The expiry.
     */
    private final long f_lExpiry;
    }
