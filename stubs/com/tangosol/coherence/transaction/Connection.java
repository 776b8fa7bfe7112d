/*
 * Stand-in for the transactional cache service's connection interface: only the members this
 * project calls.
 */
package com.tangosol.coherence.transaction;

/**
 * A connection whose writes are grouped in local transactions.
 */
public interface Connection
    {
    /**
     * Turn auto-commit on or off; while off, writes are held until commit or rollback.
     *
     * @param fAutoCommit  the new setting
     */
    public void setAutoCommit(boolean fAutoCommit);

    /**
     * Apply the held writes.
     */
    public void commit();

    /**
     * Drop the held writes.
     */
    public void rollback();
    }
