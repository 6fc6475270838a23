/*
 * Wraps a native license-info handle and exposes its data through ILicenseInfo, with nearly every
 * method passing one call through to the handle. The expiration, maintenance expiration and start
 * date come back as ILicensingExpiration objects whose only behaviour is toString, which gives
 * either "permanent" or an ISO string built by EntitlementInfo.convertDateToIsoString.
 * Capabilities and attributes are copied from native serialized pair lists into new HashMaps.
 * Nothing is cached, so each call queries the handle again.
 */
package com.elverel.domain.licensing;

import com.elverel.license.dll.License;
import com.elverel.license.dll.LicenseInfoPtr;
import com.elverel.license.dll.SerializedAttribute;
import com.elverel.license.dll.SerializedAttributes;
import com.elverel.license.dll.SerializedCapabilities;
import com.elverel.license.dll.SerializedCapability;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of ILicenseInfo
 */
@SuppressWarnings("deprecation")
public class LicenseInfo implements ILicenseInfo {

	/**
	 * Package-visible pattern for millisecond-precision ISO 8601 text. The quoted T and Z are
	 * literal characters, not pattern letters, so Z is printed as-is rather than computed from a
	 * zone.
	 */
	static final String DATE_FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * Every accessor reads through this handle. It must stay usable for as long as this object or
	 * any expiration object it returned is still in use.
	 */
	private LicenseInfoPtr m_licenseInfoPtr;
	
	public LicenseInfo(LicenseInfoPtr licenseInfoPtr) {
		m_licenseInfoPtr = licenseInfoPtr;
	}
	
	public boolean isValid() {
		return m_licenseInfoPtr.IsValid();
	}
	
	/**
	 * Returns the expiration of the license; its string form is "permanent" for
	 * licenses that do not expire, otherwise an ISO 8601 date.
	 */
	@Override
	public ILicensingExpiration getExpiration() {
		
		// The permanent check runs once, when this method is called, and ignores case, so
		// "PERMANENT" also matches. In the other branch, each toString call reads GetExpiration
		// again and formats it, so the text reflects the handle's state at print time.
		if ( m_licenseInfoPtr.GetExpirationString().equalsIgnoreCase("permanent")) {
			return new ILicensingExpiration() {				
				@Override
				public String toString() {
					return "permanent";
				}
			};
		} else {
			return new ILicensingExpiration() {				
				@Override
				public String toString() {
					return EntitlementInfo.convertDateToIsoString(m_licenseInfoPtr.GetExpiration());
				}
			};
		}
	}
	
	@Override
	public ILicensingExpiration getMaintenanceExpiration() {
		
		// Same two-way choice as getExpiration, but driven by the maintenance expiration string
		// and date.
		if ( m_licenseInfoPtr.GetMaintenanceExpirationString().equalsIgnoreCase("permanent")) {
			return new ILicensingExpiration() {				
				@Override
				public String toString() {
					return "permanent";
				}
			};
		} else {
			return new ILicensingExpiration() {				
				@Override
				public String toString() {
					return EntitlementInfo.convertDateToIsoString(m_licenseInfoPtr.GetMaintenanceExpiration());
				}
			};
		}
	}
	
	@Override
	public String getSerial() {
		return m_licenseInfoPtr.GetSerial();
	}
	
	
	/**
	 * Turns each native pair into a map entry keyed by its first element. If a key repeats, the
	 * later pair wins, and an empty list gives an empty map. A new map is built on every call, so
	 * callers can change it without touching the handle.
	 */
	private Map<String,String> convertCapabilities(SerializedCapabilities serializedCapabilities) {
		Map<String,String> result = new HashMap<String,String>();
		for (int i=0; i<serializedCapabilities.size(); ++i) {
			SerializedCapability cap = serializedCapabilities.get(i);
			result.put(cap.getFirst(), cap.getSecond());
		}
		return result;
	}
	
	public Map<String,String> getRawCapabilities() {
		return convertCapabilities(m_licenseInfoPtr.GetSerializedCapabilities());
	}
	
	/**
	 * Builds a two-level map in which each attribute name maps to its own pair list, converted by
	 * convertCapabilities. If an attribute name repeats, the later entry replaces the earlier one.
	 */
	public Map<String,Map<String,String>> getRawAttributes() {
		Map<String,Map<String,String>> result = new HashMap<String,Map<String,String>>();
		SerializedAttributes serializedAttributes = m_licenseInfoPtr.GetSerializedAttributes();
		for (int i=0; i<serializedAttributes.size(); ++i) {
			SerializedAttribute attr = serializedAttributes.get(i);
			result.put(attr.getFirst(), convertCapabilities(attr.getSecond()));
		}
		return result;
	}
	
	@Override
	public String getFulfillmentID() {
		return m_licenseInfoPtr.GetFulfillmentID();
	}
	
	public boolean isTrial() {
		return m_licenseInfoPtr.IsTrial();
	}
	
	@Override
	public String getActivationId() {
		// The attribute name comes from License, so this is a named lookup through the same path
		// as getAttribute.
		return m_licenseInfoPtr.GetAttribute(License.getAttrActivationId());
	}

	public String getOemName() {
		return m_licenseInfoPtr.GetAttribute(License.getAttrOemName());
	}

	@Override
	public int getLicensedViewers() {
		return m_licenseInfoPtr.GetLicensedViewers();
	}

	@Override
	public int getLicensedInteractors() {
		return m_licenseInfoPtr.GetLicensedInteractors();
	}
	
	@Override
	public int getLicensedTierBasicUsers() {
		return m_licenseInfoPtr.GetLicensedTierBasicUsers();
	}
	
	@Override
	public int getLicensedTierInteractorUsers() {
		return m_licenseInfoPtr.GetLicensedTierInteractorUsers();
	}
	
	@Override
	public int getLicensedTierAuthorUsers() {
		return m_licenseInfoPtr.GetLicensedTierAuthorUsers();
	}
	
	
	@Override
	public int getLicensedCores () {
		return m_licenseInfoPtr.GetLicensedCores();
	}
	
	@Override
	public int getLicensedPrepCores () { return m_licenseInfoPtr.GetLicensedPrepCores(); }
	
	@Override
	public boolean hasGuestUser() {
		return m_licenseInfoPtr.HasGuestUser();
	}
	
	@Override
	public boolean hasIdentityBasedActivation() {
		return Boolean.valueOf(m_licenseInfoPtr.GetIdentityBasedActivation());
	}
	
	@Override
	public boolean hasKeyManagement() {
		return Boolean.valueOf(m_licenseInfoPtr.GetKeyManagement());
	}
	
	@Override
	public boolean hasPowerToolsServer() {
		return Boolean.valueOf(m_licenseInfoPtr.GetServerMonitoring());
	}

	@Override
	public boolean hasPowerToolsDeployment() {
		return Boolean.valueOf(m_licenseInfoPtr.GetPowerToolsDeployment());
	}

	@Override
	public boolean hasExternalRepository() {
		return Boolean.valueOf(m_licenseInfoPtr.GetExternalRepository());
	}

	@Override
	public boolean hasFileStoreNodeRole() {
		return Boolean.valueOf(m_licenseInfoPtr.GetFilestoreNodeRole());
	}

	@Override
	public boolean hasBackgrounderNodeRole() {
		return Boolean.valueOf(m_licenseInfoPtr.GetBackgrounderNodeRole());
	}

	@Override
	public boolean hasDataCatalog() {
		return Boolean.valueOf(m_licenseInfoPtr.GetDataCatalog());
	}

	@Override
	public boolean hasTableauPrepConductor() {
		return Boolean.valueOf(m_licenseInfoPtr.GetTableauPrepConductor());
	}

	@Override
	public boolean hasManateeEnabled() {
		return Boolean.valueOf(m_licenseInfoPtr.GetManatee());
	}

	@Override
	public boolean hasFlowsEnabled() {
		return Boolean.valueOf(m_licenseInfoPtr.GetFlows());
	}

	@Override
	public boolean hasITManagementBundle() {
		return Boolean.valueOf(m_licenseInfoPtr.GetITManagementBundle());
	}

	@Override
	public boolean hasDataManagementBundle() {
		return Boolean.valueOf(m_licenseInfoPtr.GetDataManagementBundle());
	}

	@Override
	public boolean hasGuestBranding() {
		return m_licenseInfoPtr.HasGuestBranding();
	}
	
	@Override
	public boolean hasSingleMachine() {
		return m_licenseInfoPtr.HasSingleMachine();
	}
	
	@Override
	public String getAttribute(String attrName) {
		return m_licenseInfoPtr.GetAttribute(attrName);
	}
	
	@Override
	public boolean getNoInitialSQL() {
		return m_licenseInfoPtr.GetNoInitialSQL();
	}
	@Override
	public boolean getNoPeriodicCheck() { 
		return m_licenseInfoPtr.GetNoPeriodicCheck(); 
	}
	@Override
	public boolean shouldWarn(final int lastWarn) { 
		return m_licenseInfoPtr.ShouldWarn(lastWarn); 
	}
	@Override
	public boolean isPermanent() { 
		return m_licenseInfoPtr.IsPermanent(); 
	}
	
	public boolean isActive() { 
		return m_licenseInfoPtr.IsActive(); 
	}
	
	public boolean isUpdatable() { 
		return m_licenseInfoPtr.IsUpdatable(); 
	}
	
	/**
	 * Adds the seven licensed counts together. For example, 10 viewers, 8 cores, 5 interactors, 0
	 * for each tier, and 2 prep cores give 25. The sum is int arithmetic, so a very large total
	 * wraps around.
	 */
	public int getTotalCapacities() {
		return getLicensedViewers() + getLicensedCores() + getLicensedInteractors() + getLicensedTierBasicUsers() + getLicensedTierInteractorUsers() + getLicensedTierAuthorUsers() + getLicensedPrepCores();
	}

	@Override
	public ILicensingExpiration getStartDate() {
		// Unlike the two expiration methods, this has no "permanent" branch: toString always
		// formats GetStartDate, and it reads the date fresh on each call.
		return new ILicensingExpiration() {				
			@Override
			public String toString() {
				return EntitlementInfo.convertDateToIsoString(m_licenseInfoPtr.GetStartDate());
			}
		};
	}

	public boolean isATR() {
		return m_licenseInfoPtr.IsATR();
	}
	
	public String getATRChainId() {
		return m_licenseInfoPtr.GetATRChainId();
	}

	@Override
	public boolean hasResourceGovernanceEnabled() {
		return Boolean.valueOf(m_licenseInfoPtr.GetResourceGovernance());
	}
	@Override
	public String getAuthorityType() {
		return m_licenseInfoPtr.GetAuthorityType();
	}
	@Override
	public String getAuthority() {
		return m_licenseInfoPtr.GetAuthority();
	}
}
