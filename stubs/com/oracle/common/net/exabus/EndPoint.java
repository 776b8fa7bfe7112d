/*
 * Stand-in for the message bus's end point type: only the member this project calls.
 */
package com.oracle.common.net.exabus;

/**
 * An addressable end point of a message bus.
 */
public interface EndPoint
    {
    /**
     * Return the canonical name of this end point.
     *
     * @return the canonical name
     */
    public String getCanonicalName();
    }
