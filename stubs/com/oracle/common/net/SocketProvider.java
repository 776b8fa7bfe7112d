/*
 * Stand-in for the network library's socket provider type.
 */
package com.oracle.common.net;

/**
 * A kind of socket (plain or secure).
 */
public interface SocketProvider
    {
    }
