// Stand-in for the outside licensing-service gRPC client: no licensing service is available, so
// it ALWAYS REFUSES: every activation, return or resync fails.
package com.elverel.licensingasaservice.grpcclients;

import com.elverel.domain.licensing.client.ILicensingAdminModifier;

import org.springframework.stereotype.Component;

@Component(ILicensingAdminModifier.QUALIFIER_LICENSING_ADMIN_MODIFIER_PROXY)
public class LicensingAdminModifierProxy implements ILicensingAdminModifier
{
    private static com.elverel.license.dll.Exception unavailable()
    {
        return new com.elverel.license.dll.Exception("No licensing service is available");
    }

    @Override
    public void activate(String productKey)
    {
        throw unavailable();
    }

    @Override
    public void returnLicense(String productKey)
    {
        throw unavailable();
    }

    @Override
    public void resyncLicenses()
    {
        throw unavailable();
    }

    @Override
    public void activateTrial()
    {
        throw unavailable();
    }

    @Override
    public boolean processOfflineActivationResponse(String offlineLicenseResponse)
    {
        return false;
    }

    @Override
    public boolean processASRActivationResponse()
    {
        return false;
    }

    @Override
    public void processOfflineReturnResponse(String offlineDeactivationResponse)
    {
        throw unavailable();
    }

    @Override
    public String generateOfflineActivationRequest(String productKey)
    {
        throw unavailable();
    }

    @Override
    public String generateOfflineReturnRequest(String productKey)
    {
        throw unavailable();
    }
}
