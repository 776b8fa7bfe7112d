package com.tangosol.coherence.transaction.internal.ra.cci;

import java.util.HashMap;

import javax.resource.cci.MappedRecord;

/**
 * Implementation of javax.resource.cci.MappedRecord.
 *
 */
public class MappedRecordImpl extends HashMap implements MappedRecord {
  /**
   * Get the name of this mapped record.
   *
   * @return the name of this mapped record
   */
  public String getRecordName() {
    // The name and description are kept in fields, not as map entries. They do not show in the
    // record's contents, and HashMap equals/hashCode ignore them.
    return m_recordName;
  }

  /**
   * Set the name of this mapped record.
   *
   * @param recordName the name of this mapped record
   */
  public void setRecordName(String recordName) {
    m_recordName = recordName;
  }

  /**
   * Set the short description of this mapped record.
   *
   * @param recordShortDescription  the short description of this mapped record
   */
  public void setRecordShortDescription(String recordShortDescription) {
    m_recordShortDescription = recordShortDescription;
  }

  /**
   * Get the short description of this mapped record.
   *
   * @return the short description of this mapped record
   */
  public String getRecordShortDescription() {
    return m_recordShortDescription;
  }

  /**
   * Name of the mapped record
   */
  private String m_recordName;

  /**
   * Short description of the mapped record
   */
  private String m_recordShortDescription;
}
