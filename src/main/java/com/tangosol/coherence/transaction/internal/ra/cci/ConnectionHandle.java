package com.tangosol.coherence.transaction.internal.ra.cci;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

/**
 * Implementation of javax.resource.cci.Connection
 *
 */
public class ConnectionHandle implements Connection {
  /**
   * Create a ConnectionHandle.
   *
   * @param connection  the underlying Coherence connection
   */
  public ConnectionHandle(com.tangosol.coherence.transaction.internal.ra.ConnectionHandle connection) {
    // Two classes share the name ConnectionHandle, so the wrapped one is fully qualified.
    super();
    m_connection = connection;
    m_connectionMetaData = new ConnectionMetaDataImpl();
  }

  /**
   * Create a CCI interaction.
   *
   * @throws ResourceException if interaction can't be created
   * @return a CCI interaction
   */
  public Interaction createInteraction() throws ResourceException {
    // Each call returns a new interaction. Closing one does not close the others or this handle.
    return new InteractionImpl(this);
  }

  /**
   * Get a CCI local transaction.
   *
   * @throws ResourceException if local transaction can't be retrieved
   * @return a CCI local transaction
   */
  public LocalTransaction getLocalTransaction() throws ResourceException {
    // Each call returns a new wrapper over the same underlying connection.
    return new LocalTransactionImpl(m_connection);
  }

  /**
   * Get the metadata for the connection.
   *
   * @throws ResourceException due to accessing the metadata
   * @return the metadata for the connection
   */
  public ConnectionMetaData getMetaData() throws ResourceException {
    return m_connectionMetaData;
  }

  /**
   * Throw a NotSupportedException since
   * ResultSet functionality is not supported.
   *
   * @throws ResourceException due to accessing ResultSet functionality
   * @return never returns
   */
  public ResultSetInfo getResultSetInfo() throws ResourceException {
    // Always throws, whatever the connection state.
    throw new NotSupportedException("ResultSet functionality is not supported.");
  }

  /**
   * Release resources held by this connection and return it to the connection pool.
   *
   * @throws ResourceException due to closing the connection
   */
  public void close() throws ResourceException {
    // All closing work is done by the wrapped connection. This wrapper holds nothing else to
    // release.
    m_connection.close();
  }

  /**
   * Get the connection.
   *
   * @return the connection
   */
  protected com.tangosol.coherence.transaction.internal.ra.ConnectionHandle getConnection() {
    // Used by InteractionImpl in this package to reach the wrapped connection.
    return m_connection;
  }

  /**
   * CCI Connection wraps this underlying Coherence connection
   */
  private com.tangosol.coherence.transaction.internal.ra.ConnectionHandle m_connection;

  /**
   * ConnectionMetaDataImpl for this connection
   */
  private ConnectionMetaDataImpl m_connectionMetaData;
}
