/*
 * Stand-in for the cache cluster's service description: only its name.
 */
package com.tangosol.net;

/**
 * Describes a service.
 */
public interface ServiceInfo
    {
    /**
     * Return the name of the service.
     *
     * @return the service name
     */
    public String getServiceName();
    }
