/*
 * Stand-in for the cache configuration's socket provider builder.
 */
package com.tangosol.coherence.config.builder;

import com.oracle.common.net.SocketProvider;

/**
 * Gives a socket provider.
 */
public class SocketProviderBuilder
    {
    /**
     * Create a builder for the given provider.
     *
     * @param provider  the socket provider
     */
    public SocketProviderBuilder(SocketProvider provider)
        {
        f_provider = provider;
        }

    /**
     * The socket provider.
     */
    private final SocketProvider f_provider;
    }
