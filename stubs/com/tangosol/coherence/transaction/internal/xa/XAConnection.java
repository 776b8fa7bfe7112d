/*
 * Stand-in for the transactional cache service's XA connection: a physical connection that can
 * also take part in a global transaction through its XAResource.
 */
package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.net.CacheService;

/**
 * A connection with an XAResource; while the resource is active, writes are held.
 */
public class XAConnection
        extends ServiceConnection
    {
    /**
     * Create a connection.
     *
     * @param service  the service, as given by ConfigHelper
     */
    public XAConnection(CacheService service)
        {
        super(service);
        f_xaResource = new XAResourceImpl(this);
        }

    /**
     * Return the XAResource of this connection.
     *
     * @return the XAResource
     */
    public XAResourceImpl getXAResource()
        {
        return f_xaResource;
        }

    @Override
    protected boolean isHolding()
        {
        return super.isHolding() || f_xaResource.isActive();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The XAResource over this connection.
     */
    private final XAResourceImpl f_xaResource;
    }
