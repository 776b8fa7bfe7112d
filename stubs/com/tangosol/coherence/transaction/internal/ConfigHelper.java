/*
 * Stand-in for the transactional cache service's configuration helper: finds or starts a service.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.net.CacheService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the transactional services of this JVM, one per name.
 */
public abstract class ConfigHelper
    {
    /**
     * Return the transactional service of the given name, starting it on first use.
     *
     * @param sName       the service name, null for the default one
     * @param sConfigURI  the configuration URI (not read here)
     * @param loader      the class loader (not read here)
     * @param sXmlConfig  the XML configuration (not read here)
     *
     * @return the service
     */
    public static CacheService ensureTransactionalService(String sName, String sConfigURI,
            ClassLoader loader, String sXmlConfig)
        {
        return f_mapService.computeIfAbsent(sName == null ? DEFAULT_SERVICE_NAME : sName,
                TransactionalService::new);
        }

    /**
     * The name of the service used when none is given.
     */
    public static final String DEFAULT_SERVICE_NAME = "TransactionalCache";

    /**
     * The running services by name.
     */
    private static final Map<String, TransactionalService> f_mapService = new ConcurrentHashMap<>();
    }
