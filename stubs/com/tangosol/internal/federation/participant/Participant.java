/*
 * Stand-in for a federation participant: its name, id and configured addresses.
 */
package com.tangosol.internal.federation.participant;

import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.net.SocketAddressProvider;

import java.net.SocketAddress;
import java.util.Iterator;
import java.util.List;

/**
 * A member cluster of a federation.
 */
public class Participant
    {
    /**
     * Create a participant.
     *
     * @param sName       the participant name
     * @param nId         the participant id
     * @param aAddresses  the configured addresses
     */
    public Participant(String sName, int nId, SocketAddress... aAddresses)
        {
        f_sName      = sName;
        f_nId        = nId;
        f_listAddress = List.of(aAddresses);
        }

    public String getName()
        {
        return f_sName;
        }

    public int getId()
        {
        return f_nId;
        }

    /**
     * Return a builder whose providers hand out the configured addresses in turn, then null.
     *
     * @return the address provider builder
     */
    public ParameterizedBuilder<SocketAddressProvider> getAddressProviderBuilder()
        {
        return (resolver, loader, listParameters) ->
            {
            Iterator<SocketAddress> iter = f_listAddress.iterator();
            return () -> iter.hasNext() ? iter.next() : null;
            };
        }

    @Override
    public String toString()
        {
        return "Participant{" + f_sName + ", id=" + f_nId + ", " + f_listAddress + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The participant name.
     */
    private final String f_sName;

    /**
     * The participant id.
     */
    private final int f_nId;

    /**
     * The configured addresses.
     */
    private final List<SocketAddress> f_listAddress;
    }
