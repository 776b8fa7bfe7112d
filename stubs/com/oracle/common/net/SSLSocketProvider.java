/*
 * Stand-in for the network library's SSL socket provider: only its type is used.
 */
package com.oracle.common.net;

/**
 * Secure sockets.
 */
public class SSLSocketProvider
        implements SocketProvider
    {
    }
