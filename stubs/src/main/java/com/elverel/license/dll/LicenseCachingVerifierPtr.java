// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseCachingVerifierPtr
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseCachingVerifierPtr.class);
    private static final String UNAVAILABLE = "No licensing service is available";

    LicenseCachingVerifierPtr()
    {
    }

    public boolean NeedLicense()
    {
        return true;
    }

    public void LogLicenseInfo()
    {
        LOGGER.warn("No valid licence.");
    }

    public LicenseStateInfo GetLicenseState()
    {
        return new LicenseStateInfo();
    }

    public boolean IsOEMLicense()
    {
        return false;
    }

    public boolean IsTrial()
    {
        return false;
    }

    public boolean NeedsRegistration()
    {
        return false;
    }

    public long DetectMachineCoreCount()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    public void Activate(String productKey)
    {
        throw new Exception(UNAVAILABLE);
    }

    public void Return(String productKey)
    {
        throw new Exception(UNAVAILABLE);
    }

    public void ResyncAll()
    {
        throw new Exception(UNAVAILABLE);
    }

    public void ActivateTrial()
    {
        throw new Exception(UNAVAILABLE);
    }

    public boolean ProcessOfflineActivationResponse(String response)
    {
        return false;
    }

    public boolean ActivateOEMLicense()
    {
        return false;
    }

    public void ProcessOfflineReturnResponse(String response)
    {
        throw new Exception(UNAVAILABLE);
    }

    public String GenerateOfflineActivationRequest(String productKey)
    {
        throw new Exception(UNAVAILABLE);
    }

    public String GenerateOfflineReturnRequest(String productKey)
    {
        throw new Exception(UNAVAILABLE);
    }

    public RegistrationFields GetLastRegistrationInfo()
    {
        return new RegistrationFields();
    }

    public void Register(LicenseInfoPtr license, RegistrationFields fields)
    {
        throw new NoLicenseException();
    }

    public void RegisterExternalProduct(LicenseInfoPtr license, String productUuid, String productName, String productVersion)
    {
        throw new NoLicenseException();
    }

    public ByteArray RequestATR(AuthorizationToRunDto request)
    {
        throw new Exception(UNAVAILABLE);
    }
}
