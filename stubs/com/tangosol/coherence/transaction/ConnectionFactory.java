/*
 * Stand-in for the transactional cache service's connection factory: only its nested spec type.
 */
package com.tangosol.coherence.transaction;

/**
 * Makes connections to a transactional cache service.
 */
public interface ConnectionFactory
    {
    /**
     * What a connection is requested with.
     */
    public interface ConnectionSpec
        {
        public String getServiceName();

        public String getConfigURI();

        public String getXmlConfig();

        public ClassLoader getClassLoader();

        public Isolation getIsolation();

        public boolean isAutoCommit();

        public boolean isEager();

        public int getTimeout();
        }
    }
