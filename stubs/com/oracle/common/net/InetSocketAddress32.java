/*
 * Stand-in for the network library's 32-bit port socket address: only the members this project calls.
 */
package com.oracle.common.net;

import java.net.InetAddress;
import java.net.SocketAddress;

/**
 * An IP address and port.
 */
public class InetSocketAddress32
        extends SocketAddress
    {
    /**
     * Create the address.
     *
     * @param addr   the IP address
     * @param nPort  the port
     */
    public InetSocketAddress32(InetAddress addr, int nPort)
        {
        f_addr  = addr;
        f_nPort = nPort;
        }

    public InetAddress getAddress()
        {
        return f_addr;
        }

    public int getPort()
        {
        return f_nPort;
        }

    public String toString()
        {
        return f_addr.getHostAddress() + ':' + f_nPort;
        }

    /**
     * The IP address.
     */
    private final InetAddress f_addr;

    /**
     * The port.
     */
    private final int f_nPort;
    }
