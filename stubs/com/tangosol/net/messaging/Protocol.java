/*
 * Stand-in for the messaging layer's protocol type.
 */
package com.tangosol.net.messaging;

/**
 * A versioned protocol.
 */
public interface Protocol
    {
    /**
     * Return the message factory for a version of this protocol.
     *
     * @param nVersion  the version
     *
     * @return the message factory
     */
    public MessageFactory getMessageFactory(int nVersion);

    /**
     * Makes the messages of one version of a protocol.
     */
    public interface MessageFactory
        {
        public Protocol getProtocol();

        public int getVersion();
        }
    }
