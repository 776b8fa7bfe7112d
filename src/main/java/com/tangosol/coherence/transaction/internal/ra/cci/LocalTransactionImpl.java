package com.tangosol.coherence.transaction.internal.ra.cci;

import com.tangosol.coherence.transaction.Connection;

import javax.resource.cci.LocalTransaction;

/**
 * Implementation of javax.resource.cci.LocalTransaction.
 *
 */
public class LocalTransactionImpl extends com.tangosol.coherence.transaction.internal.ra.spi.LocalTransactionImpl implements LocalTransaction {
  /**
   * Create a LocalTransactionImpl.
   *
   * @param connection  the underlying Coherence connection
   */
  public LocalTransactionImpl(Connection connection) {
    // The handle is passed on as a transaction Connection. All behaviour comes from the spi
    // superclass.
    super(connection);
  }
}
