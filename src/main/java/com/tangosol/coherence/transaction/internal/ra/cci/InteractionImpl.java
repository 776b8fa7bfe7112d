package com.tangosol.coherence.transaction.internal.ra.cci;

import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionImpl;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * Implementation of javax.resource.cci.Interaction.
 * This provides a CCI interaction to retrieve the NamedCache.
 *
 */
public class InteractionImpl implements Interaction {
  /**
   * Create an InteractionImpl.
   *
   * @param connection  the connection to the Coherence cluster
   */
  public InteractionImpl(ConnectionHandle connection) {
    // No state is checked here. Checks happen on each execute().
    super();
    m_connection = connection;
  }

  /**
   * Mark this interaction as closed.
   *
   * @throws ResourceException if unable to close the interaction
   */
  public void close() throws ResourceException {
    // Only sets a flag that execute() tests. Closing again has no further effect.
    m_closed = true;
  }

  /**
   * Get the connection associated with this interaction.
   *
   * @return the connection associated with this interaction
   */
  public Connection getConnection() {
    return m_connection;
  }

  /**
   * Throw a NotSupportedException since
   * Execute with input and output record functionality is not supported.
   *
   * @param interactionSpec  the interaction spec currently ignored
   * @param input the input record currently ignored
   * @param output the output record currently ignored
   * @throws ResourceException due to accessing Execute with input and output record functionality
   * @return never returns
   */
  public boolean execute(InteractionSpec interactionSpec, Record input, Record output) throws ResourceException {
    throw new NotSupportedException("Execute with input and output record functionality is not supported.");
  }

  /**
   * Get the NamedCache.  The record provided contains the name of the cache.
   *
   * @param interactionSpec  the interaction spec currently ignored
   * @param input  a mapped record with the key "CacheName" and value of the cache
   * @throws ResourceException if named cache cannot be obtained
   * @return an instance of OptimisticNamedCache
   */
  public Record execute(InteractionSpec interactionSpec, Record input) throws ResourceException {
    // The closed check comes before the record check. Each failure is recorded as a warning before
    // it is thrown, replacing any earlier warning.
    if (m_closed) {
      ResourceException t = new ResourceException("InteractionImpl is closed!");
      registerWarning(t);
      throw t;
    }

    // A null input also fails here, because instanceof is false for null.
    if (!(input instanceof MappedRecord)) {
      IllegalArgumentException t = new IllegalArgumentException("Record must be a MappedRecord.");
      registerWarning(t);
      throw t;
    }

    // The connection state is checked before any proxy is created, so a failing check returns no
    // proxy.
    m_connection.getConnection().checkConditions();

    ManagedConnectionImpl mconn = getManagedConnection();
    // called for its side effects only; the result is not used
    mconn.getConnection();

    // A missing "CacheName" entry gives a null name. A non-String value throws ClassCastException.
    String sCacheName = (String) ((MappedRecord) input).get("CacheName");

    // The proxy is bound to the handle, not to the current managed connection. The cache is looked
    // up on first use.
    return new OptimisticNamedCacheProxy(m_connection.getConnection(), sCacheName);
  }

  /**
   * Get the most recently registered resource warning of this Interaction.
   *
   * @throws ResourceException due to accessing warnings
   * @return the most recent resource warning or null
   */
  public ResourceWarning getWarnings() throws ResourceException {
    // Only one warning is kept, because each registration replaces the previous one.
    return m_lastWarning;
  }

  /**
   * Clear all resource warnings of this Interaction.
   *
   * @throws ResourceException due to clearing warnings
   */
  public void clearWarnings() throws ResourceException {
    m_lastWarning = null;
  }

  /**
   * Get the managed connection associated with this interaction.
   *
   * @return the managed connection associated with this interaction
   */
  private ManagedConnectionImpl getManagedConnection() {
    return m_connection.getConnection().getManagedConnection();
  }

  /**
   * Register a resource warning, replacing any previous one.
   *
   * @param t  a throwable that caused the warning
   */
  private void registerWarning(Throwable t) {
    // The warning takes its message from the throwable and keeps the throwable as its cause.
    m_lastWarning = new ResourceWarning(t.getMessage(), t);
  }

  /**
   * Indicate whether the interaction is closed
   */
  private boolean m_closed = false;

  /**
   * Reference to the connection associated with this interaction
   */
  private ConnectionHandle m_connection;

  /**
   * Most recently registered warning of this interaction
   */
  private ResourceWarning m_lastWarning;
}
