// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

// No licence can be wrapped: the constructor and every getter refuse.
public class LicenseInfoPtr
{
    public LicenseInfoPtr(LicenseInfoPtr other) { throw new NoLicenseException(); }
    public boolean IsValid() { throw new NoLicenseException(); }
    public boolean IsTrial() { throw new NoLicenseException(); }
    public boolean IsPermanent() { throw new NoLicenseException(); }
    public boolean IsActive() { throw new NoLicenseException(); }
    public boolean IsUpdatable() { throw new NoLicenseException(); }
    public boolean IsATR() { throw new NoLicenseException(); }
    public boolean HasGuestUser() { throw new NoLicenseException(); }
    public boolean HasGuestBranding() { throw new NoLicenseException(); }
    public boolean HasSingleMachine() { throw new NoLicenseException(); }
    public boolean GetNoInitialSQL() { throw new NoLicenseException(); }
    public boolean GetNoPeriodicCheck() { throw new NoLicenseException(); }
    public boolean ShouldWarn(int lastWarn) { throw new NoLicenseException(); }
    public String GetExpirationString() { throw new NoLicenseException(); }
    public String GetMaintenanceExpirationString() { throw new NoLicenseException(); }
    public String GetSerial() { throw new NoLicenseException(); }
    public String GetFulfillmentID() { throw new NoLicenseException(); }
    public String GetAttribute(String name) { throw new NoLicenseException(); }
    public String GetATRChainId() { throw new NoLicenseException(); }
    public String GetAuthorityType() { throw new NoLicenseException(); }
    public String GetAuthority() { throw new NoLicenseException(); }
    public String GetRegForm() { throw new NoLicenseException(); }
    public DateTime GetExpiration() { throw new NoLicenseException(); }
    public DateTime GetMaintenanceExpiration() { throw new NoLicenseException(); }
    public DateTime GetStartDate() { throw new NoLicenseException(); }
    public int GetLicensedViewers() { throw new NoLicenseException(); }
    public int GetLicensedInteractors() { throw new NoLicenseException(); }
    public int GetLicensedTierBasicUsers() { throw new NoLicenseException(); }
    public int GetLicensedTierInteractorUsers() { throw new NoLicenseException(); }
    public int GetLicensedTierAuthorUsers() { throw new NoLicenseException(); }
    public int GetLicensedCores() { throw new NoLicenseException(); }
    public int GetLicensedPrepCores() { throw new NoLicenseException(); }
    public boolean GetIdentityBasedActivation() { throw new NoLicenseException(); }
    public boolean GetKeyManagement() { throw new NoLicenseException(); }
    public boolean GetServerMonitoring() { throw new NoLicenseException(); }
    public boolean GetPowerToolsDeployment() { throw new NoLicenseException(); }
    public boolean GetExternalRepository() { throw new NoLicenseException(); }
    public boolean GetFilestoreNodeRole() { throw new NoLicenseException(); }
    public boolean GetBackgrounderNodeRole() { throw new NoLicenseException(); }
    public boolean GetDataCatalog() { throw new NoLicenseException(); }
    public boolean GetTableauPrepConductor() { throw new NoLicenseException(); }
    public boolean GetManatee() { throw new NoLicenseException(); }
    public boolean GetFlows() { throw new NoLicenseException(); }
    public boolean GetITManagementBundle() { throw new NoLicenseException(); }
    public boolean GetDataManagementBundle() { throw new NoLicenseException(); }
    public boolean GetResourceGovernance() { throw new NoLicenseException(); }
    public SerializedCapabilities GetSerializedCapabilities() { throw new NoLicenseException(); }
    public SerializedAttributes GetSerializedAttributes() { throw new NoLicenseException(); }
}
