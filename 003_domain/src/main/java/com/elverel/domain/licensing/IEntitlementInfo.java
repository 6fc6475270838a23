package com.elverel.domain.licensing;

/**
 * Only getMaintenanceExpiration and getFulfillmentLicenseInfo are documented as possibly null, and
 * the latter is null without online activation. When getLatestKey is set, it replaces
 * getProductKey for activation, so activation code must prefer it.
 */
public interface IEntitlementInfo {
  /**
   * @return An object that represents the expiration information about the set of licenses being queried.
   */
  ILicensingExpiration getExpiration();

  /**
   * @return An object that represents the maintenance expiration information about the set of licenses being queried.
   *         May be {@code null} if the licenses have never been checked for maintenance expiration.
   */
  ILicensingExpiration getMaintenanceExpiration();

  /**
   * @return An object that represents information about the fulfillment server's license. May be null.
   * 
   * Warning: This is online activation only, you may not have licensing info is latent mode
   * 
   * This field might be null if 
   * 1. Server has not been registered for online activation.
   * 2. The user query the licensing info before the fulfillment server provides this info.
   */
  ILicenseInfo getFulfillmentLicenseInfo();

  /**
   * @return The product key associated with the licenses being queried.
   */
  String getProductKey();

  /**
   * @return The latest issued product key associated with the licenses being queried. This key is
   *  only set when the product key associated with the licence are replaced post activation. In
   *  this situation, this key needs to be used in activation instead of the original key.
   */
  String getLatestKey();
}
