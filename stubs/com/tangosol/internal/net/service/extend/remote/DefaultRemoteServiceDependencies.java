/*
 * Stand-in for a remote service's settings: only the members this project calls.
 */
package com.tangosol.internal.net.service.extend.remote;

import com.tangosol.internal.net.service.peer.initiator.DefaultTcpInitiatorDependencies;

/**
 * The remote cluster and service a remote service reaches, and its initiator.
 */
public class DefaultRemoteServiceDependencies
    {
    public String getRemoteClusterName()
        {
        return m_sRemoteCluster;
        }

    public void setRemoteClusterName(String sName)
        {
        m_sRemoteCluster = sName;
        }

    public String getRemoteServiceName()
        {
        return m_sRemoteService;
        }

    public void setRemoteServiceName(String sName)
        {
        m_sRemoteService = sName;
        }

    public DefaultTcpInitiatorDependencies getInitiatorDependencies()
        {
        return m_initiator;
        }

    public void setInitiatorDependencies(DefaultTcpInitiatorDependencies initiator)
        {
        m_initiator = initiator;
        }

    /**
     * The remote cluster name.
     */
    private String m_sRemoteCluster;

    /**
     * The remote service name.
     */
    private String m_sRemoteService;

    /**
     * The initiator settings.
     */
    private DefaultTcpInitiatorDependencies m_initiator;
    }
