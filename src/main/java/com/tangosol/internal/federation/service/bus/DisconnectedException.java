package com.tangosol.internal.federation.service.bus;

/**
 * Signals that a Participant or EndPoint has no live connection.
 */
public class DisconnectedException
        extends RuntimeException
    {
    /**
     * Create the exception with the given message.
     *
     * @param sMessage  the detail message
     */
    public DisconnectedException(String sMessage)
        {
        super(sMessage);
        }
    }
