package com.elverel.domain.licensing.client;

/**
 * Registers products with the licence.
 */
public interface ILicensingClientRegistration {
    void registerExternalProduct(String productUuid, String productName, String productVersion);
}
