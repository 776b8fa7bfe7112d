package com.tangosol.coherence.transaction.internal.ra.cci;

import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionMetaDataImpl;

import javax.resource.cci.ConnectionMetaData;

/**
 * Implementation of javax.resource.cci.ConnectionMetaData.
 *
 */
public class ConnectionMetaDataImpl extends ManagedConnectionMetaDataImpl implements ConnectionMetaData {
}
