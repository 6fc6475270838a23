package com.elverel.domain.featureservice;

/**
 * Online feature treatments (launch control) for a user on a site; the default is returned where
 * no treatment is set.
 */
public interface IOnlineFeatureService
{
    String getTreatmentStringWithDefault(String key, String userLuid, String siteLuid, String defaultValue);

    boolean getTreatmentBooleanWithDefault(String key, String userLuid, String siteLuid, boolean defaultValue);
}
