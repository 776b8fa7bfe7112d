/*
 * Stand-in for the federation topology: the local participant and the others it knows.
 */
package com.tangosol.internal.federation;

import com.tangosol.internal.federation.participant.Participant;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The participants of a federation.
 */
public class Federation
    {
    /**
     * Create a federation.
     *
     * @param local          the local participant
     * @param aParticipants  the remote participants
     */
    public Federation(Participant local, Participant... aParticipants)
        {
        f_local = local;
        f_mapParticipant.put(local.getName(), local);
        for (Participant participant : aParticipants)
            {
            f_mapParticipant.put(participant.getName(), participant);
            }
        }

    public Participant getLocalParticipant()
        {
        return f_local;
        }

    /**
     * Return the named participant, or null if there is none.
     *
     * @param sName  the participant name
     *
     * @return the participant or null
     */
    public Participant findParticipant(String sName)
        {
        return f_mapParticipant.get(sName);
        }

    /**
     * Return all participants, the local one first.
     *
     * @return the participants
     */
    public Collection<Participant> getParticipants()
        {
        return f_mapParticipant.values();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The local participant.
     */
    private final Participant f_local;

    /**
     * The participants by name.
     */
    private final Map<String, Participant> f_mapParticipant = new LinkedHashMap<>();
    }
