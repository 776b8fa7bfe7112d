package com.tangosol.coherence.transaction.internal.ra.cci;

import com.tangosol.util.ConcurrentMap;
import com.tangosol.util.TransactionMap;

import javax.resource.cci.Record;

/**
 * Implementation of a NamedCache proxy to enforce connection state before proceeding with
 * operation on a NamedCache.  This class implements the record interface for retrieving
 * the NamedCache from an interaction.
 *
 */
public class OptimisticNamedCacheProxy extends com.tangosol.coherence.transaction.internal.ra.OptimisticNamedCacheProxy implements Record, TransactionMap {
  /**
   * Default mapped record name
   */
  private static final String DEFAULT_RECORD_NAME = "NamedCache";

  /**
   * Default mapped record description
   */
  private static final String DEFAULT_RECORD_DESC = "The NamedCache obtained from the Coherence connection.";

  /**
   * Create an OptimisticNamedCacheProxy.
   *
   * @param parent  the connection handle from which the cache is obtained
   * @param sCacheName  the name of this NamedCache
   */
  public OptimisticNamedCacheProxy(com.tangosol.coherence.transaction.internal.ra.ConnectionHandle parent, String sCacheName) {
    // The superclass keeps its handle private, so this class stores its own reference for
    // demarcation and clone().
    super(parent, sCacheName);
    m_parent = parent;
    // These defaults give a record returned by execute() a name and description without any setter
    // call.
    m_recordName = DEFAULT_RECORD_NAME;
    m_recordShortDescription = DEFAULT_RECORD_DESC;
  }

  /**
   * Get the name of this record.
   *
   * @return the name of this record
   */
  public String getRecordName() {
    return m_recordName;
  }

  /**
   * Set the name of this record.
   *
   * @param recordName the name of this record
   */
  public void setRecordName(String recordName) {
    m_recordName = recordName;
  }


  /**
   * Get the description of this record.
   *
   * @return the description of this record
   */
  public String getRecordShortDescription() {
    return m_recordShortDescription;
  }

  /**
   * Set the short description of this record.
   *
   * @param recordShortDescription  the short description of this mapped record
   */
  public void setRecordShortDescription(String recordShortDescription) {
    m_recordShortDescription = recordShortDescription;
  }


  // ----- TransactionMap interface -------------------------------------

  /**
   * {@inheritDoc}
   */
  public ConcurrentMap getBaseMap() {
      // Every TransactionMap accessor throws. Only begin/prepare/commit/rollback below do work.
      throw new UnsupportedOperationException("Not currently supported");
  }

  /**
   * {@inheritDoc}
   */
  public int getTransactionIsolation() {
      throw new UnsupportedOperationException("Not currently supported");
  }

  /**
   * {@inheritDoc}
   */
  public void setTransactionIsolation(int iIsolation) {
      throw new UnsupportedOperationException("Not currently supported");
  }

  /**
   * {@inheritDoc}
   */
  public int getConcurrency() {
      throw new UnsupportedOperationException("Not currently supported");
  }

  /**
   * {@inheritDoc}
   */
  public void setConcurrency(int iConcurrency) {
      throw new UnsupportedOperationException("Not currently supported");
  }

  /**
   * {@inheritDoc}
   */
  public boolean isValuesImmutable() {
      throw new UnsupportedOperationException("Not currently supported");
  }

  /**
   * {@inheritDoc}
   */
  public void setValuesImmutable(boolean fImmutable) {
      throw new UnsupportedOperationException("Not currently supported");
  }

  /**
   * {@inheritDoc}
   */
  public int getTransactionTimeout() {
      throw new UnsupportedOperationException("Not currently supported");
  }

  /**
   * {@inheritDoc}
   */
  public void setTransactionTimeout(int cMillis) {
      throw new UnsupportedOperationException("Not currently supported");
  }

  /**
   * {@inheritDoc}
   */
  public TransactionMap.Validator getValidator() {
      throw new UnsupportedOperationException("Not currently supported");
  }

  /**
   * {@inheritDoc}
   */
  public void setValidator(TransactionMap.Validator validator) {
      throw new UnsupportedOperationException("Not currently supported");
  }

  // ----- transaction demarcation --------------------------------------

  /**
   * Begin the transaction.
   */
  public void begin() {
      // The caller's auto-commit is saved so commit() and rollback() can restore it. For example,
      // true is saved, set to false, then restored to true. A second begin() before commit() saves
      // false and overwrites the earlier value.
      m_fLastCommitOption = m_parent.isAutoCommit();
      m_parent.setAutoCommit(false);
  }

  /**
   * Prepare the transaction.
   */
  public void prepare() {
      // no-op
  }

  /**
   * Commit the transaction.
   */
  public void commit() {
      // The restore happens only after commit() returns. If commit() throws, auto-commit stays
      // false.
      m_parent.commit();
      m_parent.setAutoCommit(m_fLastCommitOption);
  }

  /**
   * Rollback the transaction.
   */
  public void rollback() {
      // As in commit(): if rollback() throws, auto-commit stays false.
      m_parent.rollback();
      m_parent.setAutoCommit(m_fLastCommitOption);
  }


  // ----- Record interface ---------------------------------------------

  /**
   * Shallow copy of this record.
   *
   * @return a shallow copy of this record
   *
   * @throws CloneNotSupportedException  if this object does not support the clone operation
   */
  public Object clone() throws CloneNotSupportedException {
      // A new proxy is built on the same handle and cache name instead of calling Object.clone().
      // The stored delegate and the saved begin() state are not carried over.
      OptimisticNamedCacheProxy clone =
              new OptimisticNamedCacheProxy(m_parent, getCacheName());
      clone.setRecordName(m_recordName);
      clone.setRecordShortDescription(m_recordShortDescription);

      return clone;
  }


  /**
   * Name of this record
   */
  private String m_recordName;

  /**
   * Short description of this record
   */
  private String m_recordShortDescription;

  /**
   * Connection from which the cache is obtained
   */
  private com.tangosol.coherence.transaction.internal.ra.ConnectionHandle m_parent;

  /**
   * The commit-option at begin.
   */
  private boolean m_fLastCommitOption;
}
