package com.elverel.domain.licensing.client;

/**
 * Licensing operations that change license state; the read-only views come from
 * ILicensingClientFactory.
 */
public interface ILicensingAdminModifier {
    /**
     * Qualifier name for the proxy implementation; it must match exactly wherever this qualifier
     * is referenced.
     */
    String QUALIFIER_LICENSING_ADMIN_MODIFIER_PROXY = "licensingAdminModifierProxy";

    void activate(String productKey);

    void returnLicense(String productKey);

    void resyncLicenses();

    /**
     * Unlike the other activation methods, this takes no product key.
     */
    void activateTrial();

    /**
     * Process an offline license response and return if we added at least one
     * feature.
     */
    boolean processOfflineActivationResponse(String offlineLicenseResponse);

    /**
     * ASR equivalent of {@see processOfflineActivationResponse}
     */
    boolean processASRActivationResponse();

    /**
     * Process an offline deactivation response
     */
    void processOfflineReturnResponse(String offlineDeactivationResponse);

    /**
     * Create an Activation request for a specific product key.
     *
     * @return The activation request for offline activation.
     */
    String generateOfflineActivationRequest(String productKey);

    /**
     * Create a Deactivation request for a specific product key.
     *
     * @return The deactivation request for offline deactivation.
     */
    String generateOfflineReturnRequest(String productKey);
}
