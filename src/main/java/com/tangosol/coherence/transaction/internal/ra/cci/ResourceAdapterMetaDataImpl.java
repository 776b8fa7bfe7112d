package com.tangosol.coherence.transaction.internal.ra.cci;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * Implementation of javax.resource.cci.ResourceAdapterMetaData.
 *
 */
public class ResourceAdapterMetaDataImpl  implements ResourceAdapterMetaData {
  /**
   * Resource adapter version.
   */
  private static final String ADAPTER_VERSION = "2.0";

  /**
   * Resource adapter vendor.
   */
  private static final String ADAPTER_VENDOR_NAME = "Example Vendor";

  /**
   * Resource adapter name.
   */
  private static final String ADAPTER_NAME = "Coherence Resource Adapter";

    /**
     * Resource adapter description.
     */
  private static final String ADAPTER_SHORT_DESCRIPTION =
          "The Coherence resource adapter provides the "
          + "ability to use Coherence connections as "
          + "part of a global transaction from an "
          + "application deployed in a J2EE application "
          + "server.";

  /**
   * JCA specification version.
   */
  private static final String SPEC_VERSION = "1.5";

  /**
   * Resource adapter version.
   *
   * @return connector version
   */
  public String getAdapterVersion() {
    return ADAPTER_VERSION;
  }

  /**
   * Resource adapter vendor.
   *
   * @return the vendor name
   */
  public String getAdapterVendorName() {
    return ADAPTER_VENDOR_NAME;
  }

  /**
   * Resource adapter name.
   *
   * @return Coherence Resource Adapter
   */
  public String getAdapterName() {
    return ADAPTER_NAME;
  }

  /**
   * Resource adapter short description.
   *
   * @return a short description
   */
  public String getAdapterShortDescription() {
    return ADAPTER_SHORT_DESCRIPTION;
  }

  /**
   * JCA specification version.
   *
   * @return the JCA specification version
   */
  public String getSpecVersion() {
    return SPEC_VERSION;
  }

  /**
   * List of supported interaction spec names.
   *
   * @return supported interaction spec names (a single empty name currently)
   */
  public String[] getInteractionSpecsSupported() {
    // InteractionImpl ignores the InteractionSpec, so one empty name is advertised.
    return new String[]{""};
  }

  /**
   * Indicate whether this resource adapter supports Interaction execution
   * with input and output records.
   *
   * @return false does not support execution with input and output records
   */
  public boolean supportsExecuteWithInputAndOutputRecord() {
    // Consistent with InteractionImpl, whose three-argument execute() always throws
    // NotSupportedException.
    return false;
  }

  /**
   * Indicate whether this resource adapter supports Interaction execution
   * with only an input record.
   *
   * @return true supports execution with only an input record
   */
  public boolean supportsExecuteWithInputRecordOnly() {
    // The two-argument execute() is the supported path and returns the cache proxy as its Record.
    return true;
  }

  /**
   * Indicate whether this resource adapter supports local transactions.
   *
   * @return true supports local transactions
   */
  public boolean supportsLocalTransactionDemarcation() {
    // ConnectionHandle.getLocalTransaction() backs this with a LocalTransactionImpl.
    return true;
  }
}
