/*
 * Stand-in for the cache cluster's name service: only the members this project calls.
 */
package com.tangosol.net;

/**
 * Looks up what a cluster bound under a name.
 */
public interface NameService
    {
    /**
     * Start the service.
     */
    public void start();

    /**
     * Return what is bound under the name, or null.
     *
     * @param sName  the name
     *
     * @return the bound object or null
     */
    public Object lookup(String sName);

    /**
     * Stop the service.
     */
    public void shutdown();
    }
