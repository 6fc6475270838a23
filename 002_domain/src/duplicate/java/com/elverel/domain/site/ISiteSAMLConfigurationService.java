package com.elverel.domain.site;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.auth.SiteThirdPartyAuthenticationState;
import com.elverel.domain.user.auth.SiteUserAuthSetting;

import java.util.Collection;
import java.util.Map;

/**
 * Provides services for managing SAML Configurations
 */
public interface ISiteSAMLConfigurationService {

    /**
     * Get the SAML configuration object for the current site
     * @param currentUser
     * @return null if no configuration exists
     */
    ISiteSAMLConfiguration getSAMLConfiguration(IAuthenticatedUser currentUser);

    /**
     * Looks the configuration up by site LUID instead of by the current user's site. The
     * user-based overload above documents null when no configuration exists, so callers of this
     * one should allow for null too.
     */
    public ISiteSAMLConfiguration getSAMLConfiguration(String siteLuid);

    /**
     * Get the site saml configuration for the site. This creates a configuration
     * if one doesnt exist
     * @param currentUser
     */
    ISiteSAMLConfiguration getOrCreateSAMLConfiguration(IAuthenticatedUser currentUser);

    /**
     * Counterpart of the user-based overload, keyed by site LUID. It takes no user, so any check
     * on who may create the configuration cannot depend on the caller.
     */
    ISiteSAMLConfiguration getOrCreateSAMLConfiguration(String siteLuid);

    /**
     * Update the identity provider of the site
     * @param currentUser
     * @param identityProviderUrl
     * @return null if no configuration exists for the site
     */
    ISiteSAMLConfiguration updateIdentityProvider(IAuthenticatedUser currentUser,
                                                        String identityProviderUrl);

    /**
     * Removes the identity provider from this site
     * @param currentUser
     * @return the new configuration object or null if no configuration exists for the site
     */
    ISiteSAMLConfiguration removeIdentityProvider(IAuthenticatedUser currentUser);

    /**
     * Enables or disables SAML. The user should configure an identity
     * provider before attempting to enable it
     * @param currentUser
     * @param samlEnabled
     * @return null if no configuration exists for the site
     */
    ISiteSAMLConfiguration setSAMLEnabled(IAuthenticatedUser currentUser,
                                                             boolean samlEnabled);

    /**
     * Checks whether a user has permission to update a saml configuration and if not
     * throws a permission error
     * @param currentUser
     */
    void checkUserCanEditSAMLConfiguration(IAuthenticatedUser currentUser);

    /**
     * Return whether a site allows third party login
     * @param site The site to check.
     * @return True if we know that this site allows third party login, false
     * otherwise
     */
    boolean isThirdPartyAuthAllowed(ISite site);

    /**
     * Return the third party authentication state of the site to clients
     * @param currentUser
     */
    SiteThirdPartyAuthenticationState getSiteAuthState(IAuthenticatedUser currentUser);

    /**
     * Get the authentication states of a collection of users
     * @param user
     * @param userLuids
     * @return a map of user luid to auth setting
     */
    Map<String, SiteUserAuthSetting> getUserAuthSettings(IAuthenticatedUser user,
                                                         Collection<String> userLuids);

    /**
     * Get the auth settings of the current user
     * @param currentUser
     * @return The authentication setting for the given user
     */
    SiteUserAuthSetting getUserAuthSetting(IAuthenticatedUser currentUser);

    /**
     * Get the auth setting for a given user.
     */
    SiteUserAuthSetting getUserAuthSetting(String userLuid);

    /**
     * Set the auth setting for a given user
     * @param currentUser
     * @param targetUserId
     * @param authSetting
     */
    void setUserAuthSetting(IAuthenticatedUser currentUser,
                            int targetUserId,
                            SiteUserAuthSetting authSetting);

    /**
     * Update the email of the specified user
     */
    void setUserEmail(IAuthenticatedUser currentUser,
                      ISystemUser targetSystemUser, String email);

    /**
     * Get the SAML authentication log of the site
     * @param currentUser
     */
    String getSiteSAMLLog(IAuthenticatedUser currentUser);

    /**
     * The caller builds and passes in the exception, so the caller decides which error is
     * reported. DomainException is declared in the signature, so every caller must catch it or
     * propagate it.
     */
    void checkUserNotUsingThirdPartyService(ISystemUser systemUser, DomainException ex)
            throws DomainException;

    /**
     * Set the SAML attribute mapping of the site
     */
    void setSiteAttributeMapping(IAuthenticatedUser currentUser,
                                 String attributeName, String emailAttributeName,
                                 String firstNameAttribute, String lastNameAttribute,
                                 boolean isAttributeMappingEnabled);

    /**
     * Get the id of the user based on the authentication domain id and user name.
     * @param authDomainId
     * @param userName
     */
    String getAuthUserId(String authDomainId, String userName);

    /**
     * Delete a user
     */

    void deleteUser(IAuthenticatedUser currentUser, IUser user);

    /**
     * clean up
     */
    void deleteSite(IAuthenticatedUser currentUser, ISite site);

    /**
     * Set the third party auth setting that should be used for embedded views
     * @param currentUser
     * @param settings
     */
    ISiteSAMLConfiguration setAuthSettingForEmbeddedViews(IAuthenticatedUser currentUser,
                                                          SiteUserAuthSetting settings);

    /**
     * Configure whether embedded authentication is allowed for the site.
     * @param currentUser
     * @param isAllowed
     */
    ISiteSAMLConfiguration setAllowEmbeddedAuthentication(
            IAuthenticatedUser currentUser, boolean isAllowed);

    /**
     * Here the site is named by its current LUID, unlike IOnlineSiteService.updateSiteLuid, which
     * takes a numeric site id. Callers must pass the LUID as it stands before the change, together
     * with the replacement value.
     */
    public void updateSiteLuid(IAuthenticatedUser currentUser, String oldsiteLuid, String newsiteLuid);

    /**
     * Get the site details used for the SAML login of the given user
     * @param loggedInUser
     */
    SiteSamlLoginParams getSiteDetailsForSiteSamlUser(IUser loggedInUser);
}
