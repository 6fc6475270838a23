package com.elverel.domain.licensing.client;

import com.elverel.domain.licensing.IEntitlementLicenseInfo;
import com.elverel.domain.licensing.ILicenseInfo;

import java.util.List;
import java.util.Map;

/**
 * Licence views for the administrator: product keys and registration; nothing here changes
 * licence state.
 */
public interface ILicensingAdminReadOnly {
    Map<String, ILicenseInfo> lookupServersAndFilterDuplicates();

    Map<String, String> getProductKeySerials();

    IEntitlementLicenseInfo getEntitlementLicenseInfo(String serial, ILicenseInfo licenseInfo);

    String getRegistrationForm();

    List<String> getFieldsForForm();

    Map<String, String> getLastRegistrationInfo();

    boolean requestsRegistration();
}
