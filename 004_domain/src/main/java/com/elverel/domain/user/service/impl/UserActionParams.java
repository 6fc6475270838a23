/*
 * Holds the values used to create or update a user. Values come from a constructor, one of the
 * static factories (plain values, an LDAP user, an external user, a third-party user or a SAML
 * user), or later setters. Two values exclude each other: a site role and a systemAdmin flag may
 * not both be non-null. The constructors and setSiteRole and setSystemAdmin enforce this by
 * throwing InvalidParameterException.
 */
package com.elverel.domain.user.service.impl;

import com.google.common.base.Strings;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.IExternalUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.dao.IDomainDao;

import java.util.UUID;

public class UserActionParams {
    private UUID m_identityUuid;
    private String m_userName;
    private String m_upn;
    private String m_samaccountname;
    private String m_domainName;
    private String m_displayName;
    private String m_email;
    private String m_password;
    private com.elverel.domain.user.SiteRole m_siteRole;
    /**
     * Carried for the caller to read; nothing in this class acts on it.
     */
    private boolean m_overwriteSiteRole;
    /**
     * Tri-state: null means unset. Boolean.FALSE still counts as set and conflicts with a non-null
     * site role.
     */
    private Boolean m_systemAdmin;
    private String m_externalId;
    private byte[] m_thumbnailPhoto;
    private byte[] m_jpegPhoto;
    /**
     * Final and never null, because the main constructor rejects null.
     */
    private final SiteUserAuthSetting m_authSetting;
    /**
     * Defaults to true; only setUpdateSystemUser changes it.
     */
    private boolean m_updateSystemUser = true;

    /**
     * setSiteRole runs before setSystemAdmin, while m_systemAdmin is still null, so it always
     * succeeds. Any conflict surfaces in setSystemAdmin. For example, siteRole=X with
     * systemAdmin=Boolean.TRUE throws InvalidParameterException, but siteRole=null with TRUE is
     * accepted.
     */
    UserActionParams(UUID identityUuid, String userName, String domainName, String displayName, String email,
            String password, SiteRole siteRole, boolean overwriteSiteRole, Boolean systemAdmin, String externalId,
            byte[] thumbnailPhoto, byte[] jpegPhoto, SiteUserAuthSetting authSetting) {
        
        if (authSetting == null) {
            throw new IllegalArgumentException("SiteUserAuthSetting may not be null");
        }
        
        this.m_identityUuid = identityUuid;
        this.m_userName = userName;
        this.m_domainName = domainName;
        this.m_displayName = displayName;
        this.m_email = email;
        this.m_password = password;
        setSiteRole(siteRole);
        setOverwriteSiteRole(overwriteSiteRole);
        setSystemAdmin(systemAdmin);
        this.m_externalId = externalId;
        this.m_thumbnailPhoto = thumbnailPhoto;
        this.m_jpegPhoto = jpegPhoto;
        this.m_authSetting = authSetting;
    }
    
    /**
     * Has no photos and uses SiteUserAuthSetting.DEFAULT, so this form never throws for a null
     * auth setting.
     */
    UserActionParams(UUID identityUuid, String userName, String domainName, String displayName, String email,
        String password, SiteRole siteRole, boolean overwriteSiteRole, Boolean systemAdmin, String externalId) {
        this(identityUuid, userName, domainName, displayName, email, password, siteRole, overwriteSiteRole, systemAdmin, externalId,
                null, null, SiteUserAuthSetting.DEFAULT);   
    }
    
       ////////////////////////////////////////////////////////////////////
      //////
     //     Accessors
    //////                                 
    ////////////////////////////////////////////////////////////////////
    
    public String getQualifiedName() {
        // The domain is compared with compareTo, which is case-sensitive. Domain "corp" with user
        // "alice" gives corp\alice. A null domain, or one exactly equal to LOCAL_DOMAIN_NAME,
        // gives just alice.
        if (getDomainName() == null || getDomainName().compareTo(IDomainDao.LOCAL_DOMAIN_NAME) == 0) {
            return getUserName();
        } else {
            return getDomainName() + "\\" + getUserName();
        }
    }
            
    public UUID getIdentityUuid () {
        return m_identityUuid;
    }

    public void setIdentityUuid (final UUID uuid){
        this.m_identityUuid = uuid;
    }

    public String getUserName() {
        return m_userName;
    }

    public String getUserSAMAccountName() {
        return m_samaccountname;
    }

    public String getUserUPN() {
        return m_upn;
    }

    public void setUserName(final String userName) {
        this.m_userName = userName;
    }
    
    public void setUserUPN(final String upn) {
        this.m_upn = upn;
    }
    
    public void setUserSAMAccountName(final String samaccountname) {
        this.m_samaccountname = samaccountname;
    }

    public String getDomainName() {
        return m_domainName;
    }

    public void setDomainName(final String domainName) {
        this.m_domainName = domainName;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public void setDisplayName(final String displayName) {
        this.m_displayName = displayName;
    }

    public String getEmail() {
        return m_email;
    }

    public void setEmail(final String email) {
        this.m_email = email;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(final String password) {
        this.m_password = password;
    }

    public com.elverel.domain.user.SiteRole getSiteRole() {
        return m_siteRole;
    }

    public boolean getOverwriteSiteRole() {
        return m_overwriteSiteRole;
    }

    public String getExternalId() {
        return m_externalId;
    }
    
    /**
     * Returns the stored array reference. The constructor and setter keep the caller's array as
     * passed, so changes to it on either side are shared.
     */
    public byte[] getThumbnailPhoto() {
        return m_thumbnailPhoto;
    }
    
    public byte[] getJpegPhoto() {
        return m_jpegPhoto;
    }
    
    public SiteUserAuthSetting getAuthSetting() {
        return this.m_authSetting;
    }

    /**
     * A non-null role is rejected only when m_systemAdmin is already non-null. Passing null always
     * succeeds and clears the role, which then allows setSystemAdmin.
     */
    public void setSiteRole(final com.elverel.domain.user.SiteRole siteRole) {
        // Check if the systemAdmin attribute is turned on. If so, throw an exception since both can't be set.
        if (m_systemAdmin != null && siteRole != null) {
            throw new InvalidParameterException();
        } else {
            this.m_siteRole = siteRole;
        }
    }

    public void setOverwriteSiteRole(final boolean overwriteSiteRole) {
        this.m_overwriteSiteRole = overwriteSiteRole;
    }

    public Boolean isSystemAdmin() {
        return m_systemAdmin;
    }

    /**
     * Mirrors setSiteRole. To switch from a site role to a systemAdmin flag, call
     * setSiteRole(null) first, or this throws.
     */
    public void setSystemAdmin(final Boolean systemAdmin) {
        // Check if the siteRole attribute is turned on. If so, throw an exception since both can't be set.
        if (m_siteRole != null && systemAdmin != null) {
            throw new InvalidParameterException();
        } else {
            m_systemAdmin = systemAdmin;
        }
    }

    public boolean shouldUpdateSystemUser() {
        return m_updateSystemUser;
    }

    public void setUpdateSystemUser(final boolean updateSystemUser) {
        m_updateSystemUser = updateSystemUser;
    }
    
    public void setThumbnailPhoto(final byte[] thumbnailPhoto) {
        m_thumbnailPhoto = thumbnailPhoto;
    }
    
    public void setJpegPhoto(final byte[] jpegPhoto) {
        m_jpegPhoto = jpegPhoto;
    }

       ////////////////////////////////////////////////////////////////////
      //////
     //     Factories
    //////                                 
    ////////////////////////////////////////////////////////////////////
    
    public static UserActionParams createFromValues(final UUID identityUuid, final String userName, final String domainName,
            final String displayName, final String email, final String password, final com.elverel.domain.user.SiteRole siteRole,
            final boolean overwriteSiteRole, final Boolean systemAdmin, final SiteUserAuthSetting authSetting) {
        // Passes no external id and no photos. A null authSetting makes the constructor throw
        // IllegalArgumentException.
        return new UserActionParams(identityUuid, userName, domainName, displayName, email, password, siteRole,
                overwriteSiteRole, systemAdmin, null, null, null, authSetting);
    }
    
    /**
     * If the LDAP display name is null or empty, the user name is used instead. For example, a
     * display name of "" with user name "bob" yields display name "bob".
     */
    public static UserActionParams createFromLdapUser(final ILdapUser ldapUser, final UUID identityUuid, final com.elverel.domain.user.SiteRole siteRole,
            final boolean overwriteSiteRole, final Boolean systemAdmin) {
        
        // If the user doesn't define the display name. use username instead.
        final String displayName = Strings.isNullOrEmpty(ldapUser.getDisplayName()) ? 
                ldapUser.getUsername() : ldapUser.getDisplayName();
        
        // The password and external id are null. The photos come from LDAP as returned, without
        // copying.
        final UserActionParams uap = new UserActionParams(identityUuid, ldapUser.getUsername(), ldapUser.getDomain(), 
                displayName, ldapUser.getEmail(), null, siteRole, overwriteSiteRole, systemAdmin, null, ldapUser.getThumbnailPhoto(), 
                ldapUser.getJpegPhoto(), SiteUserAuthSetting.DEFAULT);
        // UPN and SAM account name are not constructor parameters, so they are set after
        // construction. They stay null in every other factory.
        uap.setUserUPN(ldapUser.getUPN());
        uap.setUserSAMAccountName(ldapUser.getSAMAccountName());
        return uap; 
    }

    /**
     * The email serves as both user name and email, and user.getId() becomes the external id.
     * systemAdmin is null, so a site role never triggers the exclusivity check.
     */
    public static UserActionParams createFromExternalUser(final IExternalUser user, final UUID identityUuid, final SiteRole siteRole) {
        return new UserActionParams(identityUuid, user.getEmail(), user.getDomain(), 
            user.getDisplayName(), user.getEmail(), null, siteRole, false, null, user.getId(), null, null, SiteUserAuthSetting.DEFAULT);
    }

    /**
     * The email fills user name, display name and email, and authUserId is stored as the external
     * id. There is no password, and systemAdmin is null.
     */
    public static UserActionParams createThirdPartyUser(final String email, final String domainName, final String authUserId,
            final UUID identityUuid, final SiteRole siteRole, final SiteUserAuthSetting authSetting) {
        return new UserActionParams(identityUuid, email, domainName, email, email, null, siteRole, false, null,
                authUserId, null, null, authSetting);
    }

    /**
     * Unlike createThirdPartyUser, the user name and display name are separate inputs. authUserId
     * is stored as the external id, and systemAdmin is null, so no role conflict can arise.
     */
    public static UserActionParams createSiteSamlUser(final String userName, final String domainName, final String displayName,
                                                      final String email, final UUID identityUuid, final SiteRole siteRole,
                                                      final String authUserId, final SiteUserAuthSetting authSetting) {
        return new UserActionParams(identityUuid, userName, domainName, displayName, email, null, siteRole, false, null,
            authUserId, null, null, authSetting);
    }
}
