/*
 * Stand-in for the network library's plain TCP socket provider.
 */
package com.oracle.common.net;

/**
 * Plain TCP sockets.
 */
public class TcpSocketProvider
        implements SocketProvider
    {
    /**
     * The multiplexed TCP socket provider.
     */
    public static final TcpSocketProvider MULTIPLEXED = new TcpSocketProvider();
    }
