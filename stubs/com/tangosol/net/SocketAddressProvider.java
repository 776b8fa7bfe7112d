/*
 * Stand-in for the cache library's socket address provider interface.
 */
package com.tangosol.net;

import java.net.SocketAddress;

/**
 * Hands out addresses in turn.
 */
public interface SocketAddressProvider
    {
    /**
     * Return the next address, or null once none is left.
     *
     * @return the next address or null
     */
    public SocketAddress getNextAddress();
    }
