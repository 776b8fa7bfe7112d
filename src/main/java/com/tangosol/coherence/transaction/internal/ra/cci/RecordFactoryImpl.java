package com.tangosol.coherence.transaction.internal.ra.cci;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * Implementation of javax.resource.cci.RecordFactory.
 *
 */
public class RecordFactoryImpl implements RecordFactory {
  /**
   * Create a mapped record implementation.
   *
   * @param name name of a registered mapped record type
   * @throws ResourceException if a record can't be created
   * @return a new MappedRecord
   */
  public MappedRecord createMappedRecord(String name) throws ResourceException {
    // The name argument is ignored. Each call returns a new, empty record with null name and
    // description, and the caller adds the "CacheName" entry.
    return new MappedRecordImpl();
  }

  /**
   * Throw a NotSupportedException since
   * Create indexed record functionality is not supported.
   *
   * @param name name of a registered indexed record type
   * @throws ResourceException if an indexed record can't be created
   * @return never returns
   */
  public IndexedRecord createIndexedRecord(String name) throws ResourceException {
    // Always throws, whatever name is given.
    throw new NotSupportedException("Create indexed record functionality is not supported.");
  }
}
