// Stand-in for the outside licensing-service gRPC client: no licensing service is available, so
// it ALWAYS REFUSES: a valid licence is always needed, none is ever found.
package com.elverel.licensingasaservice.grpcclients;

import com.elverel.domain.licensing.ILicenseInfo;
import com.elverel.domain.licensing.client.ILicensingClientReadOnly;
import com.elverel.license.dll.NoLicenseException;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component(ILicensingClientReadOnly.QUALIFIER_LICENSING_CLIENT_READ_ONLY_PROXY)
public class LicensingClientReadOnlyProxy implements ILicensingClientReadOnly
{
    @Override
    public ILicenseInfo getLicenseInfo()
    {
        throw new NoLicenseException();
    }

    @Override
    public boolean isOemLicense()
    {
        return false;
    }

    @Override
    public boolean needValidLicense()
    {
        return true;
    }

    @Override
    public boolean isTrial()
    {
        return false;
    }

    @Override
    public Map<String, ILicenseInfo> lookupCapacitiesAndFilterDuplicates()
    {
        return Map.of();
    }

    @Override
    public ILicenseInfo lookupByProductKey(String productKey)
    {
        return null;
    }
}
