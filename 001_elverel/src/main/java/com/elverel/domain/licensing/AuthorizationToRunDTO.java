/*
 * Holds the data for one authorization-to-run check: it wraps the AuthorizationToRunRequest it was
 * built from and carries seat, user, site, server-account and authority fields that callers fill
 * in afterwards through setters. Only the request is fixed at construction; every other field
 * starts as null, or 0 for the site id, until it is set. The seat id and seat type setters return
 * this so they can be chained, while the rest return void.
 */
package com.elverel.domain.licensing;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AuthorizationToRunDTO {

    /**
     * Set only in the constructor and never replaced;
     * AuthorizationToRunRequest.generateAuthorizationToRunDTO passes the request itself here.
     */
    private AuthorizationToRunRequest m_authorizationToRunRequest;
    private String m_seatId;
    private String m_seatType;
    private String m_userLuid;
    private int m_siteId;
    private String m_siteLuid;
    private String m_userRole;
    private String m_serverUserName;
    private String m_serverEmail;
    private String m_ibaUserid;
    private String m_authorityType;
    private String m_authority;

    public AuthorizationToRunDTO(final AuthorizationToRunRequest authorizationToRunRequest) {
        m_authorizationToRunRequest = authorizationToRunRequest;
    }

    public AuthorizationToRunRequest getAuthorizationToRunRequest() {
        return m_authorizationToRunRequest;
    }

    public String getSeatId() {
        return m_seatId;
    }

    /**
     * Returns this so a call such as setSeatId(a).setSeatType(b) can follow
     * generateAuthorizationToRunDTO in one expression.
     */
    public AuthorizationToRunDTO setSeatId(final String seatid) {
        this.m_seatId = seatid;
        return this;
    }

    public String getSeatType() {
        return m_seatType;
    }

    public AuthorizationToRunDTO setSeatType(final String seatType) {
        this.m_seatType = seatType;
        return this;
    }

    public String getUserLuid() {
        return m_userLuid;
    }

    public void setUserLuid(final String userLuid) {
        this.m_userLuid = userLuid;
    }

    public int getSiteId() {
        return m_siteId;
    }

    public void setSiteId(final int siteId) {
        this.m_siteId = siteId;
    }

    public String getSiteLuid() {
        return m_siteLuid;
    }

    public void setSiteLuid(final String siteLuid) {
        this.m_siteLuid = siteLuid;
    }

    public String getUserRole() {
        return m_userRole;
    }

    public void setUserRole(final String userRole) {
        this.m_userRole = userRole;
    }

    public String getServerUserName() {
        return m_serverUserName;
    }

    public void setServerUserName(final String serverUserName) {
        this.m_serverUserName = serverUserName;
    }

    public String getServerEmail() {
        return m_serverEmail;
    }

    public void setServerEmail(final String serverEmail) {
        this.m_serverEmail = serverEmail;
    }

    public String getIbaUserid() {
        return m_ibaUserid;
    }

    public void setIbaUserid(final String ibaUserid) {
        this.m_ibaUserid = ibaUserid;
    }

    /**
     * The authority accessors have package access, so only code in com.elverel.domain.licensing
     * can read or set these two fields.
     */
    String getAuthorityType() {
        return m_authorityType;
    }

    void setAuthorityType(String m_authority_type) {
        this.m_authorityType = m_authority_type;
    }

    String getAuthority() {
        return m_authority;
    }

    void setAuthority(String m_authority) {
        this.m_authority = m_authority;
    }

    @Override
    public String toString() {
        // Builds the text with Commons Lang ToStringBuilder; the nested request is rendered
        // through its own toString, and the last two entries keep their m_ prefixed labels.
        return new ToStringBuilder(this)
                .append("authorizationToRunRequest", m_authorizationToRunRequest)
                .append("seatId", m_seatId)
                .append("seatType", m_seatType)
                .append("userLuid", m_userLuid)
                .append("siteLuid", m_siteLuid)
                .append("userRole", m_userRole)
                .append("serverUserName", m_serverUserName)
                .append("serverEmail", m_serverEmail)
                .append("ibaUserid", m_ibaUserid)
                .append("m_authorityType", m_authorityType)
                .append("m_authority", m_authority)
                .toString();
    }
}
