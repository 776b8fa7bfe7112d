package com.tangosol.coherence.transaction.internal.ra.cci;

import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.internal.ra.spi.ConnectionRequestInfoImpl;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;
import com.tangosol.util.ClassHelper;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;

/**
 * Implementation of javax.resource.cci.ConnectionFactory.
 *
 */
public class ConnectionFactoryImpl implements ConnectionFactory {
  /**
   * Create a ConnectionFactoryImpl.
   *
   * @param managedConnectionFactory  the ManagedConnectionFactoryImpl that created the ConnectionFactoryImpl
   * @param connectionManager  the ConnectionManager in the underyling application server
   */
  public ConnectionFactoryImpl(ManagedConnectionFactoryImpl managedConnectionFactory, ConnectionManager connectionManager) {
    // The metadata is created once per factory and the same instance is returned by every
    // getMetaData() call.
    super();
    m_managedConnectionFactory = managedConnectionFactory;
    m_connectionManager = connectionManager;
    m_resourceAdapterMetaData = new ResourceAdapterMetaDataImpl();
  }

  /**
   * Get a CCI connection from this factory.
   *
   * @throws ResourceException if connection can't be created
   * @return a CCI connection
   */
  public Connection getConnection() throws ResourceException {
    // No ConnectionSpec is given, so every property keeps the ConnectionRequestInfoImpl default.
    ConnectionRequestInfoImpl connectionRequestInfo = new ConnectionRequestInfoImpl();
    return new ConnectionHandle((com.tangosol.coherence.transaction.internal.ra.ConnectionHandle) m_connectionManager.allocateConnection(m_managedConnectionFactory, connectionRequestInfo));
  }

  /**
   * Get a CCI connection from this factory.
   *
   * @param connectionSpec  a connection specification with service name, isolation level, transaction timeout, and commit option
   * @throws ResourceException if connection can't be created
   * @return a CCI connection
   */
  public Connection getConnection(ConnectionSpec connectionSpec) throws ResourceException {
    // Each property is read by reflection, so any ConnectionSpec type with matching getters works.
    // If a getter is missing or fails, only that property falls back to its default.
    ConnectionRequestInfoImpl connectionRequestInfo = new ConnectionRequestInfoImpl();
    connectionRequestInfo.setServiceName(getServiceName(connectionSpec));
    connectionRequestInfo.setCommitOption(isAutoCommit(connectionSpec));
    connectionRequestInfo.setIsolation(getIsolation(connectionSpec));
    connectionRequestInfo.setEager(isEager(connectionSpec));
    connectionRequestInfo.setTimeout(getTimeout(connectionSpec));
    return new ConnectionHandle((com.tangosol.coherence.transaction.internal.ra.ConnectionHandle) m_connectionManager.allocateConnection(m_managedConnectionFactory, connectionRequestInfo));
  }

  /**
   * Get a factory for creating mapped records.
   *
   * @throws ResourceException due to accessing the factory
   * @return a factory for creating mapped records
   */
  public RecordFactory getRecordFactory() throws ResourceException {
    // Unlike the metadata, a new RecordFactory is returned on every call.
    return new RecordFactoryImpl();
  }

  /**
   * Get the metadata for the resource adapter.
   *
   * @throws ResourceException due to accessing the metadata
   * @return the metadata for the resource adapter
   */
  public ResourceAdapterMetaData getMetaData() throws ResourceException {
    return m_resourceAdapterMetaData;
  }

  /**
   * Associate the given <code>Reference</code> with this <code>ConnectionFactoryImpl</code>.
   *
   * @param reference  <code>Reference</code> object containing the naming information of this <code>ConnectionFactoryImpl</code> object
   */
  public void setReference(Reference reference) {
    m_reference = reference;
  }

  /**
   * Get the <code>Reference</code> associated with this <code>ConnectionFactoryImpl</code>.
   *
   * @throws NamingException due to accessing the reference
   * @return reference associated with this connection factory
   */
  public Reference getReference() throws NamingException {
    return m_reference;
  }

  /**
   * Get the service name from the connection specification.
   *
   * @param connectionSpec  the connection specification
   * @return connection specification's service name, will return null when there's no service name
   */
  private String getServiceName(ConnectionSpec connectionSpec) {
    // The cast is inside the try, so a non-String result yields null just as a missing method
    // does.
    try {
      return (String) ClassHelper.invoke(connectionSpec, "getServiceName", null);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Get the commit option from the connection specification.
   *
   * @param connectionSpec  the connection specification
   * @return connection specification's commit option, will return true when there's no commit option
   */
  private boolean isAutoCommit(ConnectionSpec connectionSpec) {
    // Unboxing happens inside the try. A null or non-Boolean result, or a missing method, all give
    // true.
    try {
      return (Boolean) ClassHelper.invoke(connectionSpec, "isAutoCommit", null);
    }
    catch (Exception e) {
      return true;
    }
  }

  /**
   * Get the eager flag from the connection specification.
   *
   * @param connectionSpec  the connection specification
   * @return connection specification's eager flag, will return true when there's no eager flag
   */
  private boolean isEager(ConnectionSpec connectionSpec) {
    // Same fallback as isAutoCommit(): a missing method, null or non-Boolean result gives true.
    try {
      return (Boolean) ClassHelper.invoke(connectionSpec, "isEager", null);
    }
    catch (Exception e) {
      return true;
    }
  }

  /**
   * Get the isolation level from the connection specification.
   *
   * @param connectionSpec  the connection specification
   * @return connection specification's isolation level, will return  Isolation.READ_COMMITTED when there's
   * no isolation level
   */
  private Isolation getIsolation(ConnectionSpec connectionSpec) {
    // Accepts either an Integer code or an Isolation. Codes map as 1 to READ_COMMITTED and 2 or 3
    // to TX_CONSISTENT_READ. Any other code, such as 0 or 4, gives READ_COMMITTED. A result of any
    // other type fails the cast and is caught, also giving READ_COMMITTED.
    try {
      Object oIsolation = ClassHelper.invoke(connectionSpec, "getIsolation", null);
      if (oIsolation instanceof Integer) {
        switch (((Integer) oIsolation).intValue()) {
          case 1: {
            return Isolation.READ_COMMITTED;
          }

          case 2: {
            return Isolation.TX_CONSISTENT_READ;
          }

          case 3: {
            return Isolation.TX_CONSISTENT_READ;
          }

          default: {
            return Isolation.READ_COMMITTED;
          }
        }
      }

      else {
        return (Isolation) oIsolation;
      }
    }
    catch (Exception e) {
      return Isolation.READ_COMMITTED;
    }
  }

  /**
   * Get the transaction timeout from the connection specification.
   *
   * @param connectionSpec  the connection specification
   * @return connection specification's transaction timeout, or 0 when not specified
   */
  private int getTimeout(ConnectionSpec connectionSpec) {
    try {
      return (Integer) ClassHelper.invoke(connectionSpec, "getTimeout", null);
    }
    catch (Exception e) {
      return 0;
    }
  }

  /**
   * ManagedConnectionFactoryImpl that created this ConnectionFactoryImpl
   */
  private ManagedConnectionFactoryImpl m_managedConnectionFactory;

  /**
   * ConnectionManager in the underlying application server
   */
  private ConnectionManager m_connectionManager;

  /**
   * ResourceAdapterMetaDataImpl for this resource adapter
   */
  private ResourceAdapterMetaDataImpl m_resourceAdapterMetaData;

  /**
   * Reference to this connection factory
   */
  private Reference m_reference;
}
