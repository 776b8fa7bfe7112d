/*
 * Stand-in for the transactional cache service's isolation levels.
 */
package com.tangosol.coherence.transaction;

/**
 * The isolation level of a connection.
 */
public enum Isolation
    {
    READ_COMMITTED,
    TX_CONSISTENT_READ
    }
