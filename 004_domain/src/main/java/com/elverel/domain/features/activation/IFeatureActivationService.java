package com.elverel.domain.features.activation;

/**
 * Tells whether a named feature is switched on for this server.
 */
public interface IFeatureActivationService {
    boolean isFeatureActive(String featureName);

    boolean isFeatureActive(String featureName, int siteId);
}
