package com.elverel.domain.site;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.SiteUserAuthSetting;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Service for modifying and retrieving site SAML configuration for a site.
 */
public interface ISiteSAMLConfigurationService {
    /**
     * Get the SAML configuration for the site that the current user is in.
     *
     * @param authenticatedUser The current authenticated User
     *
     * @return Null if a configuration does not exist for specified site, or an {@link ISiteSAMLConfiguration}
     */
    ISiteSAMLConfiguration getSAMLConfiguration(IAuthenticatedUser authenticatedUser);

    /**
     * Get the SAML configuration for the site with the specified URL name.
     *
     * @param urlName
     *
     * @return Null if a configuration does not exist for specified site, or an {@link ISiteSAMLConfiguration}
     */
    ISiteSAMLConfiguration getSAMLConfiguration(String urlName);

    /**
     * Get the SAML configuration for the site that the current user is in, or create one if it does not exist
     *
     * @param authenticatedUser The current authenticated User
     *
     * @return the existing or newly created {@link ISiteSAMLConfiguration}
     */
    ISiteSAMLConfiguration getOrCreateSAMLConfiguration(IAuthenticatedUser authenticatedUser);

    /**
     * Get the SAML configuration for the site if the site name is specified, or create one for the default site it does not
     * @param urlName
     *
     * @return Null if a configuration does not exist for specified site, or an {@link ISiteSAMLConfiguration}
     */
    ISiteSAMLConfiguration getOrCreateSAMLConfiguration(String urlName);

    /***
     * Update the entityID/metadataURL of the identity provider metadata associated with the saml configuration for
     * the current site.
     *
     * @param authenticatedUser The current authenticated user
     * @param identityProviderEntityIdOrMetadataUrl The entityID of the identity provider we want to set
     *
     * @return the new {@link ISiteSAMLConfiguration}
     */
    ISiteSAMLConfiguration updateIdentityProvider(IAuthenticatedUser authenticatedUser, String identityProviderEntityIdOrMetadataUrl);

    /**
     * Remove the identity provider metadata associated with the saml configuration for the current site
     *
     * @param authenticatedUser The current authenticated user
     *
     * @return the new {@link ISiteSAMLConfiguration}
     */
    ISiteSAMLConfiguration removeIdentityProvider(IAuthenticatedUser authenticatedUser);

    /***
     * Set the saml enabled state of the saml configuration for the current site.
     *
     * @param authenticatedUser The current authenticated user
     * @param enabled The new state of SAML configuration.
     *
     * @return The site saml configuration
     */
    ISiteSAMLConfiguration setSAMLEnabled(IAuthenticatedUser authenticatedUser, boolean enabled);

    /**
     * Get the user-to-auth-settings mapping for the specified users on current site. This call does not
     * populate the user list, to avoid unnecessary database calls when running across many sites.
     *
     * @param authenticatedUser the current authenticated user
     * @param userIds           A list of user LUIDs
     *
     * @return A set of <userluid, authentication-setting> pairs.
     */
    Map<String, SiteUserAuthSetting> getUserAuthSettings(IAuthenticatedUser authenticatedUser, Collection<String> userIds);

    /***
     * Get the user auth setting for the current user on the current site.
     *
     * @param authenticatedUser The current authenticated user the auth setting to get
     * @return The auth setting for the current user on the current site
     */
    SiteUserAuthSetting getUserAuthSetting(IAuthenticatedUser authenticatedUser);

    /***
     * Get the user auth setting for the user with the given LUID on the current site.
     *
     * @param userLuid
     * @return The auth setting for the given user on the current site
     */
    SiteUserAuthSetting getUserAuthSetting(String userLuid);

    /***
     * Set the user auth setting for the current user on the current site.
     *
     * @param authenticatedUser The current authenticated user the auth setting to get
     * @param targetUserId The user we're updating
     * @param authSetting The new auth setting for the current user on the current site
     */
    void setUserAuthSetting(IAuthenticatedUser authenticatedUser, int targetUserId, SiteUserAuthSetting authSetting);

    /***
     * Set the user email
     * @param authenticatedUser The current authenticated user
     * @param userId The user we're updating
     * @param targetEmail The email we're setting to
     */
    void setUserEmail(IAuthenticatedUser authenticatedUser, SystemUserId userId, String targetEmail);

    /***
     * Delete a user from the user pool database directly - useful when the repository is caught in a deadlock.
     * @param authenticatedUser The current authenticated user
     * @param user The user we're deleting
     */
    void deleteUser(IAuthenticatedUser authenticatedUser, IUser user);

    /**
     * Takes only the authenticated user, so any site scoping comes from that user rather than from
     * an explicit argument. The log is returned whole as one String.
     */
    String getSiteSAMLLog(IAuthenticatedUser authenticatedUser);

    /**
     * Checks that the given user does not use a third-party authentication service.
     *
     * @param user
     * @param errorToThrow - Exception to throw if user is using any of the
     *                listed third-party auth settings. <br>This exception is expected to provide the appropriate error string.
     *                Some third-party auth settings require more fine-grained error feedback.
     * @throws DomainException
     */
    void checkUserNotUsingThirdPartyService(ISystemUser user, DomainException errorToThrow) throws DomainException;

    /**
     * Make a request to the repo to set the SAML attribute mapping for a
     * system user's attributes
     *
     * @param systemUser
     * @param username
     * @param email
     * @param firstName
     * @param lastName
     * @param overwrite
     */
    void setSiteAttributeMapping(IAuthenticatedUser systemUser, String username, String email,
                                        String firstName, String lastName, boolean overwrite);

    /**
     * Get the id of the user based on the authentication domain id and user name.
     * @param authDomainId
     * @param userName
     */
    String getAuthUserId(String authDomainId, String userName);

    /**
     * Most methods here act on the authenticated user's current site, but this one names the site
     * explicitly through an ISite rather than an id.
     */
    void deleteSite(IAuthenticatedUser authenticatedUser, ISite site);

    /***
     * Set the auth setting for embedded views for the specified site. Only the values
     * SAML_VIA_CLIENT_REDIRECT and SAML_BY_TRUSTED_TICKET_VIA_WGS are valid.
     * @param authenticatedUser The current authenticated user
     * @param authSetting The auth setting to use for embedded views
     * @return The site saml configuration
     */
    ISiteSAMLConfiguration setAuthSettingForEmbeddedViews(IAuthenticatedUser authenticatedUser, SiteUserAuthSetting authSetting);

    /**
     * Sets whether users who have enabled this IdP will be able to
     * log in to embedded views using username/password.
     * @param authenticatedUser The current authenticated User.
     * @param allow             True if users who have enabled this IdP will be able to
     *                          log in to embedded views using username/password, false otherwise.
     * @return The site saml configuration.
     */
    ISiteSAMLConfiguration setAllowEmbeddedAuthentication(IAuthenticatedUser authenticatedUser, boolean allow);

    /**
     * Synchronizes a site LUID between TS-core and repository.
     * @param authenticatedUser The current authenticated User.
     * @param currentSiteLuid   The site's current LUID.
     * @param newSiteLuid       The site's new LUID.
     */
    void updateSiteLuid(IAuthenticatedUser authenticatedUser, String currentSiteLuid, String newSiteLuid);

    /**
     * Gets the SiteId and UserId, UserAuthSetting as well as HashedAuthDomain for the user
     * @param user - User to get the data for.
     * @return a SiteSamlLoginParams object with the attributes set.
     */
    SiteSamlLoginParams getSiteDetailsForSiteSamlUser(IUser user);

    /**
     * Get all users using a given auth setting.
     *
     * @param authenticatedUser The current authenticated User.
     * @param authSetting       The auth setting.
     * @return A list of all users with the specified auth setting on the current site.
     */
    List<IUser> getAllSiteUsersByAuthSetting(IAuthenticatedUser authenticatedUser, SiteUserAuthSetting authSetting);

    /**
     * Get the names of all users using a given auth setting.
     *
     * @param authenticatedUser The current authenticated User.
     * @param authSetting The auth setting.
     * @return A list of the names of all users with the specified auth setting on the current site.
     */
    List<String> getSiteUserNamesByAuthSetting(IAuthenticatedUser authenticatedUser, SiteUserAuthSetting authSetting);

    /**
     * Returns true if there are users on the specified site using username/password authentication, false otherwise.
     * @param authenticatedUser The current authenticated User.
     * @param site The site.
     * @return True if there are users on the specified site using username/password authentication, false otherwise.
     */
    boolean siteHasInternallyAuthenticatedUsers(IAuthenticatedUser authenticatedUser, ISite site);

    /**
     * Get the OIDC Configuration for the site, create one if it doesn't exist
     * @param authenticatedUser The current authenticated User
     * @return An {@link com.elverel.domain.site.SiteOIDCConfiguration}
     */
    SiteOIDCConfiguration getOrCreateOIDCConfiguration(IAuthenticatedUser authenticatedUser);

    /**
     * Get the OIDC configuration - Return null if a configuration does not exist for this site
     * @param authenticatedUser
     * @return An {@link com.elverel.domain.site.SiteOIDCConfiguration}
     */
    SiteOIDCConfiguration getOIDCConfiguration(IAuthenticatedUser authenticatedUser);

    /**
     * Save a new or update an existing the OIDC configuration for the site.
     * @param authenticatedUser
     * @param configuration
     */
    public void createOrUpdateOIDCConfiguration(IAuthenticatedUser authenticatedUser, SiteOIDCConfiguration configuration);

    /**
     * Get the available OIDC provider aliases for the site.
     * @param authenticatedUser
     * @return List of OIDC provider aliases
     */
    List<String> getOIDCProviderAliases(IAuthenticatedUser authenticatedUser);

    /**
     * Gets the available authentication settings for the site
     *
     * @param siteLuid the site to get available authentication settings for
     * @return A list of available authentication settings
     */
    List<SiteUserAuthSetting> getAvailableAuthSettings(String siteLuid);

    /**
     * Removing all registered MFA one-time verifiers associated with the specified userId
     * @param authenticatedUser
     * @param userId
     */
    void resetMFAVerifiers(IAuthenticatedUser authenticatedUser, String userId);
}
