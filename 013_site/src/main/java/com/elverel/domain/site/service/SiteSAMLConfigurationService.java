/*
 * Reads and writes site users' sign-in settings and SAML emails with native SQL on the workgroup
 * EntityManager, and builds a minimal SAML configuration that reports only its authentication
 * domain id. A setting is written by an upsert keyed on user_id, read back by user LUID and
 * removed when the user is deleted. The email is stored only on a row that already exists, so an
 * email set before any setting row exists is not kept. The two checks count rows against the
 * internal and third-party setting lists computed once from SiteUserAuthSetting. The class-level
 * @Transactional gives each call through the Spring proxy a transaction, which the executeUpdate
 * calls require.
 */
package com.elverel.domain.site.service;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteSAMLAttributeMapping;
import com.elverel.domain.site.ISiteSAMLConfiguration;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.SiteOIDCConfiguration;
import com.elverel.domain.site.SiteSamlLoginParams;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.SiteUserAuthSetting;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Site SAML: the auth setting (and SAML email) of each site user is a row of
 * site_user_auth_settings; a site user without a row uses DEFAULT. The SAML users of a site
 * belong to the authentication domain named by the site's LUID.
 */
@Service
@Transactional
public class SiteSAMLConfigurationService implements ISiteSAMLConfigurationService {
    /**
     * String forms of the SiteUserAuthSetting values whose isInternal() is true; together with
     * THIRD_PARTY_SETTINGS this splits the enum in two with no value in both lists, and each list
     * is bound as the IN (?2) parameter of a count.
     */
    private static final List<String> INTERNAL_SETTINGS = settings(true);
    private static final List<String> THIRD_PARTY_SETTINGS = settings(false);

    /**
     * Spring injects a shared proxy for the workgroup persistence unit that joins the current
     * transaction, so this singleton service uses each call's own persistence context.
     */
    @PersistenceContext(unitName = "workgroup")
    private EntityManager m_entityManager;

    private final ISiteService m_siteService;

    @Autowired
    public SiteSAMLConfigurationService(ISiteService siteService) {
        m_siteService = siteService;
    }

    /**
     * Nothing is read or stored beyond the caller's site: each call builds a new configuration
     * whose domain id is that site's LUID, which getAuthUserId then prefixes to user names.
     */
    @Override
    public ISiteSAMLConfiguration getOrCreateSAMLConfiguration(IAuthenticatedUser authenticatedUser) {
        return new SiteSAMLConfiguration(m_siteService.getSite(authenticatedUser).getLuid());
    }

    @Override
    public String getAuthUserId(String authDomainId, String userName) {
        // Lowercases under Locale.ROOT so the id does not change with the server locale (a Turkish
        // locale would turn 'I' into a dotless i); e.g. domain 'd1' and user 'Alice' give
        // 'd1:alice'. A null userName throws NullPointerException.
        return authDomainId + ":" + userName.toLowerCase(Locale.ROOT);
    }

    @Override
    public SiteUserAuthSetting getUserAuthSetting(String userLuid) {
        // The LUID is cast to uuid in SQL because it is bound as a string; the ON CONFLICT
        // (user_id) upsert below needs a unique key on user_id, so a user has at most one row
        // here.
        List<?> settings = m_entityManager.createNativeQuery("SELECT a.auth_setting FROM site_user_auth_settings a"
                + " JOIN users u ON u.id = a.user_id WHERE u.luid = CAST(?1 AS uuid)")
                .setParameter(1, userLuid).getResultList();
        // No row means DEFAULT; otherwise the stored string is mapped back to the enum, the
        // reverse of getSiteUserAuthSettingString used when writing.
        return settings.isEmpty() ? SiteUserAuthSetting.DEFAULT
                : SiteUserAuthSetting.getSiteUserAuthSetting((String) settings.get(0));
    }

    @Override
    public void setUserAuthSetting(IAuthenticatedUser authenticatedUser, int targetUserId, SiteUserAuthSetting authSetting) {
        // A null setting writes nothing and leaves any existing row as it was.
        if (authSetting != null) {
            // Inserts a row for a user without one, otherwise replaces only auth_setting with the
            // value that failed to insert (EXCLUDED), so an email already stored on the row
            // survives a change of setting.
            m_entityManager.createNativeQuery("INSERT INTO site_user_auth_settings (user_id, auth_setting) VALUES (?1, ?2)"
                    + " ON CONFLICT (user_id) DO UPDATE SET auth_setting = EXCLUDED.auth_setting")
                    .setParameter(1, targetUserId)
                    .setParameter(2, SiteUserAuthSetting.getSiteUserAuthSettingString(authSetting)).executeUpdate();
        }
    }

    @Override
    public void setUserEmail(IAuthenticatedUser authenticatedUser, SystemUserId userId, String targetEmail) {
        // Sets the email on the rows of every site user belonging to this system user; a site user
        // with no row is skipped without error, because UPDATE touches only existing rows and
        // nothing is inserted.
        m_entityManager.createNativeQuery("UPDATE site_user_auth_settings SET email = ?1"
                + " WHERE user_id IN (SELECT id FROM users WHERE system_user_id = ?2)")
                .setParameter(1, targetEmail).setParameter(2, userId.unsafeToInt()).executeUpdate();
    }

    @Override
    public void deleteUser(IAuthenticatedUser authenticatedUser, IUser user) {
        // Removing the row makes getUserAuthSetting report DEFAULT for this user again; a user
        // without a row deletes nothing and raises no error.
        m_entityManager.createNativeQuery("DELETE FROM site_user_auth_settings WHERE user_id = ?1")
                .setParameter(1, user.getId()).executeUpdate();
    }

    @Override
    public void checkUserNotUsingThirdPartyService(ISystemUser user, DomainException errorToThrow) {
        // Counts rows of any site user of this system user whose stored setting is in the
        // third-party list; site users with no row are never counted here.
        if (count(m_entityManager.createNativeQuery("SELECT count(*) FROM site_user_auth_settings a"
                + " JOIN users u ON u.id = a.user_id WHERE u.system_user_id = ?1 AND a.auth_setting IN (?2)")
                .setParameter(1, user.getId()).setParameter(2, THIRD_PARTY_SETTINGS)) > 0) {
            // The caller supplies the exception, so each call site decides which error and code is
            // raised.
            throw errorToThrow;
        }
    }

    /**
     * Hidden site users (system admins added automatically) are left out.
     */
    @Override
    public boolean siteHasInternallyAuthenticatedUsers(IAuthenticatedUser authenticatedUser, ISite site) {
        // The LEFT JOIN keeps users with no setting row and 'a.auth_setting IS NULL' counts them
        // as internal, while a NULL system_admin_auto is read as false so such users count too.
        // Example: users A (no row), B (third-party row) and C (auto admin) give a count of 1, so
        // true.
        return count(m_entityManager.createNativeQuery("SELECT count(*) FROM users u"
                + " LEFT JOIN site_user_auth_settings a ON a.user_id = u.id WHERE u.site_id = ?1"
                + " AND NOT COALESCE(u.system_admin_auto, false) AND (a.auth_setting IS NULL OR a.auth_setting IN (?2))")
                .setParameter(1, site.getId()).setParameter(2, INTERNAL_SETTINGS)) > 0;
    }

    /**
     * Reads count(*) through Number because the concrete type a native query returns depends on
     * the provider and driver (for example Long or BigInteger); intValue wraps counts above
     * Integer.MAX_VALUE.
     */
    private static int count(Query query) {
        return ((Number) query.getSingleResult()).intValue();
    }

    /**
     * Keeps the enum values whose isInternal() equals the argument and maps them to their stored
     * strings, in declaration order.
     */
    private static List<String> settings(boolean internal) {
        return Arrays.stream(SiteUserAuthSetting.values()).filter(setting -> setting.isInternal() == internal)
                .map(SiteUserAuthSetting::getSiteUserAuthSettingString).collect(Collectors.toList());
    }

    @Override public ISiteSAMLConfiguration getSAMLConfiguration(IAuthenticatedUser authenticatedUser) { throw new UnsupportedOperationException(); }
    @Override public ISiteSAMLConfiguration getSAMLConfiguration(String urlName) { throw new UnsupportedOperationException(); }
    @Override public ISiteSAMLConfiguration getOrCreateSAMLConfiguration(String urlName) { throw new UnsupportedOperationException(); }
    @Override public ISiteSAMLConfiguration updateIdentityProvider(IAuthenticatedUser authenticatedUser, String identityProviderEntityIdOrMetadataUrl) { throw new UnsupportedOperationException(); }
    @Override public ISiteSAMLConfiguration removeIdentityProvider(IAuthenticatedUser authenticatedUser) { throw new UnsupportedOperationException(); }
    @Override public ISiteSAMLConfiguration setSAMLEnabled(IAuthenticatedUser authenticatedUser, boolean enabled) { throw new UnsupportedOperationException(); }
    @Override public Map<String, SiteUserAuthSetting> getUserAuthSettings(IAuthenticatedUser authenticatedUser, Collection<String> userIds) { throw new UnsupportedOperationException(); }
    @Override public SiteUserAuthSetting getUserAuthSetting(IAuthenticatedUser authenticatedUser) { throw new UnsupportedOperationException(); }
    @Override public String getSiteSAMLLog(IAuthenticatedUser authenticatedUser) { throw new UnsupportedOperationException(); }
    @Override public void setSiteAttributeMapping(IAuthenticatedUser systemUser, String username, String email, String firstName, String lastName, boolean overwrite) { throw new UnsupportedOperationException(); }
    @Override public void deleteSite(IAuthenticatedUser authenticatedUser, ISite site) { throw new UnsupportedOperationException(); }
    @Override public ISiteSAMLConfiguration setAuthSettingForEmbeddedViews(IAuthenticatedUser authenticatedUser, SiteUserAuthSetting authSetting) { throw new UnsupportedOperationException(); }
    @Override public ISiteSAMLConfiguration setAllowEmbeddedAuthentication(IAuthenticatedUser authenticatedUser, boolean allow) { throw new UnsupportedOperationException(); }
    @Override public void updateSiteLuid(IAuthenticatedUser authenticatedUser, String currentSiteLuid, String newSiteLuid) { throw new UnsupportedOperationException(); }
    @Override public SiteSamlLoginParams getSiteDetailsForSiteSamlUser(IUser user) { throw new UnsupportedOperationException(); }
    @Override public List<IUser> getAllSiteUsersByAuthSetting(IAuthenticatedUser authenticatedUser, SiteUserAuthSetting authSetting) { throw new UnsupportedOperationException(); }
    @Override public List<String> getSiteUserNamesByAuthSetting(IAuthenticatedUser authenticatedUser, SiteUserAuthSetting authSetting) { throw new UnsupportedOperationException(); }
    @Override public SiteOIDCConfiguration getOrCreateOIDCConfiguration(IAuthenticatedUser authenticatedUser) { throw new UnsupportedOperationException(); }
    @Override public SiteOIDCConfiguration getOIDCConfiguration(IAuthenticatedUser authenticatedUser) { throw new UnsupportedOperationException(); }
    @Override public void createOrUpdateOIDCConfiguration(IAuthenticatedUser authenticatedUser, SiteOIDCConfiguration configuration) { throw new UnsupportedOperationException(); }
    @Override public List<String> getOIDCProviderAliases(IAuthenticatedUser authenticatedUser) { throw new UnsupportedOperationException(); }
    @Override public List<SiteUserAuthSetting> getAvailableAuthSettings(String siteLuid) { throw new UnsupportedOperationException(); }
    @Override public void resetMFAVerifiers(IAuthenticatedUser authenticatedUser, String userId) { throw new UnsupportedOperationException(); }

    /**
     * Immutable value returned by getOrCreateSAMLConfiguration, carrying nothing but the
     * authentication domain id.
     */
    private static final class SiteSAMLConfiguration implements ISiteSAMLConfiguration {
        private final String m_authenticationDomainId;

        SiteSAMLConfiguration(String authenticationDomainId) {
            m_authenticationDomainId = authenticationDomainId;
        }

        @Override
        public String getAuthenticationDomainId() {
            return m_authenticationDomainId;
        }

        @Override public String getServiceProviderEntityId() { throw new UnsupportedOperationException(); }
        @Override public String getAcsUrl() { throw new UnsupportedOperationException(); }
        @Override public String getTestLoginUrl() { throw new UnsupportedOperationException(); }
        @Override public String getCertificateUrl() { throw new UnsupportedOperationException(); }
        @Override public boolean isEnabled() { throw new UnsupportedOperationException(); }
        @Override public String getIdentityProviderEntityId() { throw new UnsupportedOperationException(); }
        @Override public String getSsoServiceURL() { throw new UnsupportedOperationException(); }
        @Override public ISiteSAMLAttributeMapping getAttributeMapping() { throw new UnsupportedOperationException(); }
        @Override public Boolean isSingleLogoutSupported() { throw new UnsupportedOperationException(); }
        @Override public SiteUserAuthSetting getAuthSettingForEmbeddedViews() { throw new UnsupportedOperationException(); }
        @Override public boolean isAllowEmbeddedAuthentication() { throw new UnsupportedOperationException(); }
        @Override public List<String> getIdpCertificates() { throw new UnsupportedOperationException(); }
    }
}
