// Stand-in for the online feature (launch-control) service: no treatments are set here, so every
// look-up gives the caller's default.
package com.elverel.domain.featureservice;

import org.springframework.stereotype.Service;

@Service
public class OnlineFeatureService implements IOnlineFeatureService
{
    @Override
    public String getTreatmentStringWithDefault(String key, String userLuid, String siteLuid, String defaultValue)
    {
        return defaultValue;
    }

    @Override
    public boolean getTreatmentBooleanWithDefault(String key, String userLuid, String siteLuid, boolean defaultValue)
    {
        return defaultValue;
    }
}
