/*
 * Stand-in for the messaging layer's message type.
 */
package com.tangosol.net.messaging;

/**
 * A message of some type.
 */
public interface Message
    {
    }
