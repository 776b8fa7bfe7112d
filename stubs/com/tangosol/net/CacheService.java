/*
 * Stand-in for the cache cluster's cache service interface: only the members this project calls.
 */
package com.tangosol.net;

/**
 * A clustered service that holds caches.
 */
public interface CacheService
    {
    /**
     * Return the description of this service.
     *
     * @return the service info
     */
    public ServiceInfo getInfo();
    }
