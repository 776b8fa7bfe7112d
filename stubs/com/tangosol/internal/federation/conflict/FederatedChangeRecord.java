/*
 * Stand-in for the federated cache service's change record over one binary entry.
 */
package com.tangosol.internal.federation.conflict;

import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.util.BinaryEntry;

/**
 * The change of one binary entry.
 */
public class FederatedChangeRecord
        implements ChangeRecord<Object, Object>
    {
    /**
     * Create the change record of an entry.
     *
     * @param binEntry  the changed entry
     */
    public FederatedChangeRecord(BinaryEntry binEntry)
        {
        f_binEntry = binEntry;
        }

    @Override
    public Object getKey()
        {
        return f_binEntry.getKey();
        }

    @Override
    public Object getValue()
        {
        return f_binEntry.getValue();
        }

    @Override
    public void rejectChange()
        {
        m_fRejected = true;
        }

    /**
     * Return the entry to go on with, or null once the change was rejected.
     */
    public BinaryEntry finalizeChange()
        {
        return m_fRejected ? null : f_binEntry;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The changed entry.
     */
    private final BinaryEntry f_binEntry;

    /**
     * True once the change was rejected.
     */
    private boolean m_fRejected;
    }
