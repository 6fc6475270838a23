/*
 * Adapts a native entitlement handle to IEntitlementInfo. It turns expiration and maintenance data
 * into ILicensingExpiration values whose toString yields "permanent", "trial" or an ISO-8601 UTC
 * date, and it picks the first fulfillment feature that licenses anything. Dated expirations read
 * the native handle each time toString is called, not when the value is created, so the handle
 * must stay usable while those objects are in use.
 */
package com.elverel.domain.licensing;

import com.elverel.license.dll.DateTime;
import com.elverel.license.dll.EntitlementInfoPtr;
import com.elverel.license.dll.LicenseInfoList;
import com.elverel.license.dll.LicenseInfoPtr;
import com.elverel.license.dll.ProductInfoPtr;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class EntitlementInfo implements IEntitlementInfo
{
    /**
     * The Z is a literal character, which is correct only because convertDateToIsoString always
     * formats a UTC value.
     */
    private static final DateTimeFormatter DATE_FORMAT_ISO8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Shared constant objects returned instead of building a new one on every call.
     */
    private static final ILicensingExpiration PERMANENT_EXPIRATION = new ILicensingExpiration()
    {
        @Override
        public String toString()
        {
            return "permanent";
        }
    };
    private static final ILicensingExpiration TRIAL_EXPIRATION = new ILicensingExpiration()
    {
        @Override
        public String toString()
        {
            return "trial";
        }
    };
    private EntitlementInfoPtr m_entitlmentInfoPtr;

    public EntitlementInfo(EntitlementInfoPtr entitlementInfoPtr)
    {
        this.m_entitlmentInfoPtr = entitlementInfoPtr;
    }

    @Override
    public ILicensingExpiration getExpiration()
    {
        // A non-permanent trial still gets a dated expiration here; only getMaintenanceExpiration
        // maps trials to "trial".
        if (m_entitlmentInfoPtr.IsPermanent())
        {
            return PERMANENT_EXPIRATION;
        }
        else
        {
            return new ILicensingExpiration()
            {
                @Override
                public String toString()
                {
                    return convertDateToIsoString(new DateTime(m_entitlmentInfoPtr.GetExpirationDate()));
                }
            };
        }
    }

    @Override
    public ILicensingExpiration getMaintenanceExpiration()
    {
        // Permanence is checked before trial, so an entitlement that is both reports "permanent".
        if (m_entitlmentInfoPtr.IsPermanent())
        {
            return PERMANENT_EXPIRATION;
        }
        if (m_entitlmentInfoPtr.IsTrial())
        {
            return TRIAL_EXPIRATION;
        }

        return new ILicensingExpiration()
        {
            @Override
            public String toString()
            {
                return convertDateToIsoString(m_entitlmentInfoPtr.GetMaintenanceDate());
            }
        };
    }

    @Override
    public ILicenseInfo getFulfillmentLicenseInfo()
    {
        ProductInfoPtr nativeFulfillment = m_entitlmentInfoPtr.GetLatestFulfillment();
        if (nativeFulfillment == null)
        {
            return null;
        }

        LicenseInfoList nativeLicenseInfos = nativeFulfillment.GetFeatures();
        if (nativeLicenseInfos == null || nativeLicenseInfos.size() == 0)
        {
            return null;
        }

        // Returns the first feature with a positive count in any of the six licensed categories.
        // Features with all counts at zero or below are skipped, and null is returned if none
        // qualify.
        for (int i = 0; i < nativeLicenseInfos.size(); i++)
        {
            // Each list element is wrapped in its own LicenseInfoPtr before LicenseInfo reads its
            // counts.
            LicenseInfoPtr nativeLicenseInfo = new LicenseInfoPtr(nativeLicenseInfos.get(i));
            LicenseInfo licenseInfo = new LicenseInfo(nativeLicenseInfo);
            if (licenseInfo.getLicensedCores() > 0 ||
                licenseInfo.getLicensedPrepCores() > 0 ||
                licenseInfo.getLicensedInteractors() > 0 ||
                licenseInfo.getLicensedViewers() > 0 ||
                licenseInfo.getLicensedTierBasicUsers() > 0 ||
                licenseInfo.getLicensedTierInteractorUsers() > 0)
            {
                return licenseInfo;
            }
        }

        return null;
    }

    @Override
    public String getProductKey()
    {
        return m_entitlmentInfoPtr.GetProductKey();
    }

    @Override
    public String getLatestKey()
    {
        return m_entitlmentInfoPtr.GetLatestKey();
    }

    /**
     * The pattern zero-pads month and day, so month 3, day 7 formats as "-03-07T12:00:00.000Z"
     * after the year. A month or day outside its valid range makes LocalDateTime.of throw
     * DateTimeException.
     */
    public static String convertDateToIsoString(DateTime dateTime) {
        // Only the date is taken from DateTime; the time of day is set to noon UTC.
        final LocalDateTime localDateTime =
                LocalDateTime.of(dateTime.GetYear(), dateTime.GetMonth(), dateTime.GetDay(), 12, 0);
        final ZonedDateTime utc = ZonedDateTime.of(localDateTime, ZoneOffset.UTC);
        return utc.format(DATE_FORMAT_ISO8601);
    }
}
