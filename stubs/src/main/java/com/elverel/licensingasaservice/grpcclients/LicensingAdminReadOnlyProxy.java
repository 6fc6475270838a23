// Stand-in for the outside licensing-service gRPC client: no licensing service is available, so
// it ALWAYS REFUSES: no product keys or registrations are found and no licence is valid.
package com.elverel.licensingasaservice.grpcclients;

import com.elverel.domain.licensing.IEntitlementLicenseInfo;
import com.elverel.domain.licensing.ILicenseInfo;
import com.elverel.domain.licensing.client.ILicensingAdminReadOnly;
import com.elverel.license.dll.NoLicenseException;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component("licensingAdminReadOnlyProxy")
public class LicensingAdminReadOnlyProxy implements ILicensingAdminReadOnly
{
    public Map<String, ILicenseInfo> lookupServersAndFilterDuplicates()
    {
        return Map.of();
    }

    public Map<String, String> getProductKeySerials()
    {
        return Map.of();
    }

    public IEntitlementLicenseInfo getEntitlementLicenseInfo(String serial, ILicenseInfo licenseInfo)
    {
        return null;
    }

    public String getRegistrationForm()
    {
        throw new NoLicenseException();
    }

    public List<String> getFieldsForForm()
    {
        throw new NoLicenseException();
    }

    public Map<String, String> getLastRegistrationInfo()
    {
        return Map.of();
    }

    public boolean requestsRegistration()
    {
        return false;
    }
}
