/*
 * Mutable holder for the data of one IBA report event about an ATR issuance. It is filled through
 * setters and read back through getters, and nothing here validates or copies the values. Unset
 * string fields stay null.
 */
package com.elverel.domain.licensing;

/**
 * Request data used for creating an IBA report event about an ATR issuance.
 */
public class IbaReportAtrRequestData
{
    private String m_ibaUserId;
    private String m_serverUserName;
    private String m_serverEmail;
    /**
     * An int, so it reads 0 until setSiteId is called.
     */
    private int m_siteId;
    private String m_siteLuid;
    private String m_userRole;
    private String m_productType;
    private String m_deviceFingerprint;
    /**
     * Starts false, so a request counts as not issued until indicateAtrIssuanceSucceeded is
     * called.
     */
    private boolean m_atrIssued;

    public String getIbaUserId()
    {
        return m_ibaUserId;
    }

    public void setIbaUserId(String ibaUserId)
    {
        m_ibaUserId = ibaUserId;
    }

    public String getServerUserName()
    {
        return m_serverUserName;
    }

    public void setServerUserName(String serverUserName)
    {
        m_serverUserName = serverUserName;
    }

    public String getServerEmail()
    {
        return m_serverEmail;
    }

    public void setServerEmail(String serverEmail)
    {
        m_serverEmail = serverEmail;
    }

    public int getSiteId()
    {
        return m_siteId;
    }

    public void setSiteId(int siteId)
    {
        m_siteId = siteId;
    }

    public String getSiteLuid()
    {
        return m_siteLuid;
    }

    public void setSiteLuid(String siteLuid)
    {
        m_siteLuid = siteLuid;
    }

    public String getUserRole()
    {
        return m_userRole;
    }

    public void setUserRole(String userRole)
    {
        m_userRole = userRole;
    }

    public String getProductType()
    {
        return m_productType;
    }

    public void setProductType(String productType)
    {
        m_productType = productType;
    }

    public String getDeviceFingerprint()
    {
        return m_deviceFingerprint;
    }

    public void setDeviceFingerprint(String deviceFingerprint)
    {
        m_deviceFingerprint = deviceFingerprint;
    }

    public boolean isAtrIssued()
    {
        return m_atrIssued;
    }

    /**
     * These two methods stand in for a boolean setter. Whichever of them runs last decides what
     * isAtrIssued returns; calling both leaves the flag set by the second call.
     */
    public void indicateAtrIssuanceSucceeded()
    {
        m_atrIssued = true;
    }

    public void indicateAtrIssuanceFailed()
    {
        m_atrIssued = false;
    }

}
