/*
 * Stand-in for the messaging layer's message type.
 */
package com.tangosol.net.messaging;

/**
 * A message of some type.
 */
public interface Message
    {
    /**
     * Return the type of this message.
     *
     * @return the type identifier
     */
    public int getTypeId();
    }
