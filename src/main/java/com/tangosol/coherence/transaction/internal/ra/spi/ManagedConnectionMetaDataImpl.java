package com.tangosol.coherence.transaction.internal.ra.spi;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * <p>
 * ManagedConnectionMetaDataImpl implements metadata associated with an instance
 * of ManagedConnection. This allows the run-time/container to extract
 * information useful to the security resources
 * </p>
 */
public class ManagedConnectionMetaDataImpl
        implements ManagedConnectionMetaData
    {
    // ---- ManagedConnectionMetaData implementation --------------------

    /**
     * @see javax.resource.spi.ManagedConnectionMetaData#getEISProductName
     */
    public String getEISProductName()
            throws ResourceException
        {
        // Both product values are fixed constants, identical for every connection, and are not
        // read from the running product.
        return EIS_PRODUCT_NAME;
        }

    /**
     * @see javax.resource.spi.ManagedConnectionMetaData#getEISProductVersion
     */
    public String getEISProductVersion()
            throws ResourceException
        {
        return EIS_PRODUCT_VERSION;
        }

    /**
     * @see javax.resource.spi.ManagedConnectionMetaData#getMaxConnections
     */
    public int getMaxConnections()
            throws ResourceException
        {
        // currently forcing the max connections to 255
        return 255;
        }

    /**
     * @see javax.resource.spi.ManagedConnectionMetaData#getUserName
     */
    public String getUserName()
            throws ResourceException
        {
        // currently not supporting retrieval of the username
        return null;
        }

    // ---- data members ------------------------------------------------

    /**
     * The name of the EIS product.
     */
    private final static String EIS_PRODUCT_NAME = "Coherence";

    /**
     * The version of the EIS product.
     */
    private final static String EIS_PRODUCT_VERSION = "3.6";
    }
