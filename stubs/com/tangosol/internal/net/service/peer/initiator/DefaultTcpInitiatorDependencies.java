/*
 * Stand-in for the TCP initiator's settings: only the members this project calls.
 */
package com.tangosol.internal.net.service.peer.initiator;

import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.coherence.config.builder.SocketProviderBuilder;
import com.tangosol.net.SocketAddressProvider;

/**
 * Where and how a TCP initiator connects.
 */
public class DefaultTcpInitiatorDependencies
    {
    public ParameterizedBuilder<SocketAddressProvider> getRemoteSocketAddressProviderBuilder()
        {
        return m_bldrAddressProvider;
        }

    public void setRemoteSocketAddressProviderBuilder(ParameterizedBuilder<SocketAddressProvider> bldr)
        {
        m_bldrAddressProvider = bldr;
        }

    public void setSocketProviderBuilder(SocketProviderBuilder bldr)
        {
        m_bldrSocketProvider = bldr;
        }

    /**
     * The builder of the remote addresses.
     */
    private ParameterizedBuilder<SocketAddressProvider> m_bldrAddressProvider;

    /**
     * The builder of the socket provider.
     */
    private SocketProviderBuilder m_bldrSocketProvider;
    }
