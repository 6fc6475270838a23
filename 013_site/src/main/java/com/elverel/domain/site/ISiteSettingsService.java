package com.elverel.domain.site;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * This service allows modifying and getting the settings of a site:
 * <ul>
 * <li>configure a site</li>
 * <li>check settings on a site</li>
 * </ul>
 *
 */
public interface ISiteSettingsService {

    /**
     * This method updates site settings
     *
     * @param adminUser
     *            the server admin
     * @param siteId
     *            the id of the site to be updated
     * @param siteParams
     *            The settings to be applied to the site
     * @param isBackgrounderOff
     *            whether Backgrounder is off for the site update
     * @return the updated site
     */
    ISite updateSiteSettingsForServerAdmin(IAuthenticatedUser adminUser, int siteId, SiteParams siteParams,
            boolean isBackgrounderOff);

    /**
     * This method updates site settings
     *
     * @param adminUser
     *            the site admin of the current site
     * @param siteId
     *            the id of the site to be updated
     * @param siteParams
     *            The settings to be applied to the site
     *
     * @return the updated site
     */
    ISite updateSiteSettingsForSiteAdmin(IAuthenticatedUser adminUser, int siteId, SiteAdminSiteParams siteParams);

    /**
     * This method updates tableau bridge settings
     *
     * @param adminUser
     *            the site admin of the current site
     * @param siteId
     *            the id of the site to be updated
     * @param isBridgeOn
     *            whether the site is enabled for bridge
     * @return the updated site
     */
    ISite updateSiteBridgeSettingsForSiteAdmin(IAuthenticatedUser adminUser, int siteId, boolean isBridgeOn);

    /**
     * Updates startup page for user by user.
     *
     * @param user
     *            The authenticated user.
     * @param startPage
     *            The server startup page.
     */
    void updateSiteDefaultStartPage(IAuthenticatedUser user, String startPage);

    /**
     * Updates startup page for user by system admin.
     *
     * @param user
     *            The system admin user.
     * @param startPage
     *            The server startup page.
     * @param siteId
     *            The site id.
     */
    void updateSiteDefaultStartPageSystemAdmin(IAuthenticatedUser user, String startPage, int siteId);

    /**
     * Checks whether guest access is enabled.
     *
     * @param siteId
     *            The ID of the site.
     * @return true if guest access is enabled on the site.
     */
    boolean isGuestEnabledOnSite(int siteId);

    /**
     * Sets the site SSS flag.
     *
     * @param admin
     *            only a site admin can set this value
     * @param siteId
     *            the id of the site to be updated
     * @param selfServiceSchedulesEnabled
     *            if explicitly set to false then refresh as well as approved
     *            schedules will be disabled
     */
    void setSiteSelfServiceSchedulesFlag(IAuthenticatedUser admin, int siteId, boolean selfServiceSchedulesEnabled);
    
    /**
     * Sets site DataAlerts toggle
     *
     * @param siteAdmin
     *            only site admin can set this value
     * @param siteId
     *            the id of site to be updated
     * @param dataAlertsEnabled
     *            if explicitly set to false, then data-driven alert is turned off and
     *            UI entries to configure new data-driven alerts are no longer available
     */
    void setSiteDataAlertsEnabledFlag(IAuthenticatedUser siteAdmin, int siteId, boolean dataAlertsEnabled);

    /**
     * Indicates whether editing flows is enabled on the site.
     *
     * @param user
     *            The authenticated user.
     * @param siteId
     *            The ID of the site.
     *
     * @return True if editing flows is enabled on the site.
     */
    boolean isEditingFlowsEnabled(IAuthenticatedUser user, int siteId);

    /**
     * Indicates whether editing flows is enabled on the sites.
     *
     * @param user
     *            The authenticated user.
     * @param siteIds
     *            IDs of the sites.
     *
     * @return A map that maps site IDs to a `boolean` value that indicates
     *         whether editing flows is enabled on the site.
     */
    Map<Integer, Boolean> isEditingFlowsEnabledOnSites(IAuthenticatedUser user, List<Integer> siteIds);

    /**
     * Indicates whether scheduling flows is enabled on the given site.
     *
     * @param user
     *            The authenticated user.
     * @param siteId
     *            The ID of the site.
     *
     * @return True if scheduling flows is enabled on the site.
     */
    boolean isSchedulingFlowsEnabled(IAuthenticatedUser user, int siteId);

    /**
     * Indicates whether scheduling flows is enabled on the given sites.
     *
     * @param user
     *            The authenticated user.
     * @param siteIds
     *            IDs of the sites.
     *
     * @return A map that maps site IDs to a `boolean` value that indicates
     *         whether scheduling flows is enabled on the site.
     */
    Map<Integer, Boolean> isSchedulingFlowsEnabledOnSites(IAuthenticatedUser user, List<Integer> siteIds);

    /**
     * Returns whether Einstein in Flow is enabled for this site.
     */
    boolean isEinsteinInFlowEnabled(int siteId);

    /**
     * Indicates whether flows are enabled on a site.
     *
     * @param user The authenticated user.
     * @param siteId The site ID.
     *
     * @return A `boolean` value that indicates whether flows are enabled.
     */
    boolean isFlowsEnabled(IAuthenticatedUser user, int siteId);

    /**
     * Bulk form of isFlowsEnabled(user, siteId). It takes a list of site IDs and returns a Map
     * keyed by Integer, like isEditingFlowsEnabledOnSites and isSchedulingFlowsEnabledOnSites.
     * Callers checking many sites can use it instead of calling the single-site overload in a
     * loop.
     */
    Map<Integer, Boolean> isFlowsEnabled(IAuthenticatedUser user, List<Integer> siteIds);

    /**
     * Enables or disables site flows.
     *
     * @param siteAdmin The authenticated site admin.
     * @param siteIds The site IDs.
     * @param enable Whether to enable flows.
     */
    void setFlowsEnabled(IAuthenticatedUser siteAdmin, List<Integer> siteIds, boolean enable);

    
    /**
     * Indicates whether the requesting user is allowed to run a Linked Task Now.
     *
     * @param user
     *            The authenticated user.
     *
     * @return True if linked task run now is enabled for this user.
     */
    boolean isLinkedTaskRunNowEnabled(IAuthenticatedUser user);
    
    /**
     * Indicates whether scheduling Linked Tasks is enabled on the specified site.
     *
     * @param siteId
     *            The ID of the site.
     *
     * @return True if linked task scheduling is enabled on the site.
     */
    boolean isLinkedTaskSchedulingEnabled(int siteId);

    /**
     * Enables or disables Linked Task scheduling.
     */
    void setLinkedTaskSchedulingEnabled(IAuthenticatedUser siteAdmin, List<Integer> siteIds, boolean enable);
    /**
     * Enables or disables LinkedTask run now.
     */
    void setLinkedTaskRunNowEnabled(IAuthenticatedUser siteAdmin, List<Integer> siteIds, boolean enable);
    
    /**
     * Enables or disables site flow parameters.
     *
     * @param siteAdmin The authenticated site admin.
     * @param siteIds The site IDs.
     * @param enable A `boolean` value that indicates whether to enable parameters.
     */
    void setFlowParametersEnabled(IAuthenticatedUser siteAdmin, List<Integer> siteIds, boolean enable);

    /**
     * Enables or disables site flow parameters of any type. A flow parameter can be any type and not just string.
     *
     * @param siteAdmin The authenticated site admin.
     * @param siteIds The site IDs.
     * @param enable A `boolean` value that indicates whether to enable parameters.
     */
    void setFlowParametersAnyTypeEnabled(IAuthenticatedUser siteAdmin, List<Integer> siteIds, boolean enable);

    /**
     * Indicates whether the authenticated user has at least one site where flow parameters are enabled.
     *
     * @param user The authenticated user.
     *
     * @return A `boolean` value that indicates whether flow parameters are enabled for the user.
     */
    boolean isFlowParametersEnabledForUser(IAuthenticatedUser user);

    /**
     * Indicates whether the user has at least one site where flow parameters of any type are enabled.
     *
     * @param user The authenticated user.
     *
     * @return A `boolean` value that indicates whether flow parameters of any type are enabled for the user.
     */
    boolean isFlowParametersAnyTypeEnabledForUser(IAuthenticatedUser user);

    /**
     * Checks whether flow output subscriptions are enabled on the specified site.
     *
     * @param siteId
     *            The ID of the site.
     * @return
     *         True if flow output subscriptions are enabled on the site.
     */
    boolean isFlowOutputSubscriptionsEnabled(int siteId);

    /**
     * Checks whether sending data as email attachment is enabled for flow output subscriptions
     * on the specified site.
     *
     * @param siteId
     *            The ID of the site.
     * @return
     *         True if flow output subscriptions data as email attachment is enabled on the site.
     */
    boolean isFlowOutputSubscriptionsDataAsEmailAttachmentEnabled(int siteId);

    /**
     * Checks whether sending data in email body is enabled for flow output subscriptions
     * on the specified site.
     *
     * @param siteId
     *            The ID of the site.
     * @return
     *         True if flow output subscriptions data in email body is enabled on the site.
     */
    boolean isFlowOutputSubscriptionsDataInEmailBodyEnabled(int siteId);

    /**
     * Checks whether dqw subscriptions are enabled on the specified site.
     *
     * @param user The user requesting the site services
     * @param siteId
     *            The ID of the site.
     * @return
     *         True if dqw subscriptions are enabled on the site.
     */
    boolean isDqwSubscriptionsEnabled(IAuthenticatedUser user, int siteId);

    /**
     * Enables catalog on all sites that don't have this feature enabled.
     *
     * @return The number of sites on which the feature is enabled.
     */
    int enableCatalogingOnAllSites(IAuthenticatedUser user);

    /**
     * Sets derived permissions enabled flag on all sites to true.
     */
    void setDerivedPermissionsEnabledOnAllSites(IAuthenticatedUser user);

    /**
     * Takes no site ID, unlike the list overload below, so the site being checked is decided from
     * the caller alone. This matches canAllUsersSeeOtherUsers and isRequestAccessEnabled(user).
     */
    boolean isNamedSharingEnabled(IAuthenticatedUser user);

    /**
     * Bulk form of isNamedSharingEnabled. It returns a Map<Integer, Boolean> for the given site
     * IDs, following the other list-based checks in this interface.
     */
    Map<Integer, Boolean> isNamedSharingEnabled(IAuthenticatedUser user, List<Integer> siteIds);

    /**
     * Single-site check that takes both the caller and an explicit site ID.
     * enableCatalogingOnAllSites is the bulk way to turn this feature on.
     */
    boolean isCatalogingEnabled(IAuthenticatedUser user, int siteId);

    /**
     * Bulk form of isCatalogingEnabled(user, siteId). It returns a Map<Integer, Boolean> for the
     * given site IDs.
     */
    Map<Integer, Boolean> isCatalogingEnabled(IAuthenticatedUser user, List<Integer> siteIds);

    /**
     * Indicates whether all users can see other users.
     *
     * @param localUser The user requesting access.
     *
     * @return A `boolean` value that indicates whether all users can see other users.
     */
    boolean canAllUsersSeeOtherUsers(IAuthenticatedUser localUser);

    /**
     * Indicates whether to provide users access to custom views of workbooks shared with them.
     *
     * @param localUser The local user
     *
     * @return A `boolean` value that indicates whether custom views of workbooks shared with
     * users are accessible to them
     */
    boolean usersHaveAccessToSharedCustomViews(IAuthenticatedUser localUser);

    /**
     * Returns the `UserVisibility` value for the user's site.
     * 
     * @param localUser
     *            The user that's requesting the information
     *            
     * @return The `UserVisibility` value for the site.
     */
    UserVisibility getUserVisibility(IAuthenticatedUser localUser);
    
    /**
     * Returns the `UserVisibility` value for the specified site.
     * 
     * @param localUser
     *            The user that's requesting the information
     * @param siteId
     *            ID of the site
     *            
     * @return The `UserVisibility` value for the site.
     */
    UserVisibility getUserVisibility(IAuthenticatedUser localUser, Integer siteId);

    /**
     * Returns the `UserVisibility` value for the specified sites.
     *
     * @param user The local user
     * @param siteIds The IDs of the sites
     *
     * @return A map that maps the site ID of each input site to its respective `UserVisibility` value.
     */
    Map<Integer, UserVisibility> getUserVisibility(IAuthenticatedUser user, List<Integer> siteIds);

    /**
     * Indicates whether users can request access to view a resource.
     *
     * @param user The user requesting access.
     *
     * @return A `boolean` value that indicates whether request access is enabled.
     */
    boolean isRequestAccessEnabled(IAuthenticatedUser user);

    /**
     * Indicates if users can request access to view a resource.
     * @param user              The user requesting access.
     * @param siteIds           The IDs of the sites
     * @return A map that maps the site ID of each input site to its respective `isRequestAccessEnabled` value.
     */
    Map<Integer, Boolean> isRequestAccessEnabled(IAuthenticatedUser user, List<Integer> siteIds);

    /**
     * Gets ask data mode.
     *
     * @param siteId the id of site
     * @return ask data mode
     */
    AskDataMode getAskDataMode(int siteId);

    /**
     * Gets ask data mode.
     * @param user the calling user
     * @param siteIds list of site ids
     *
     * @return Map with mapping between the site ids and ask data mode
     */
    Map<Integer, AskDataMode> getAskDataMode(IAuthenticatedUser user, List<Integer> siteIds);

    /**
     * Single-site check that takes the caller and an explicit site ID. No list overload is
     * declared for it.
     */
    boolean isWebExtractionEnabled(IAuthenticatedUser user, int siteId);

    /**
     * Get a site's settings
     *
     * @param siteId
     *            The ID of the site.
     *
     * @return site settings
     */
    ISiteSettings getSiteSettings(int siteId);

    /**
     * This method checks if the site is enabled with public collections
     *
     * @param localUser The user requesting the settings.
     *
     * @return A `boolean` value that indicates whether the site is public collections enabled.
     */
    boolean isPublicCollectionsEnabled(IAuthenticatedUser localUser);

    /**
     * This method checks if the specified site is enabled with public collections.
     *
     * @param siteId The site ID.
     *
     * @return A `boolean` value that indicates whether the site is public collections enabled.
     */
    boolean isPublicCollectionsEnabledOnSite(int siteId);

    /**
     * This method toggles the Self-Service Schedules for Refresh
     *
     * @param admin The site administrator
     * @param siteId The site ID that we toggle the flag for
     * @param selfServiceRefreshEnabled True/False value for turning on/off the scheduling feature
     *
     */
    void setSelfServiceScheduleForRefresh(IAuthenticatedUser admin, int siteId, boolean selfServiceRefreshEnabled);

    /**
     * This method toggles the Self-Service Schedules for Flows
     *
     * @param admin The site administrator
     * @param siteId The site ID that we toggle the flag for
     * @param selfServiceSchedulesEnabled True if self-service is allowed, false otherwise
     */
    void setSelfServiceScheduleForFlow(IAuthenticatedUser admin, int siteId, boolean selfServiceSchedulesEnabled);

    /**
     * Indicates whether a supplied time zone is supported by Tableau or not
     *
     * @return boolean value indicating if the timezone specified is supported by Tableau
     */
    boolean isTimeZoneSupported(String timeZone);

    /**
     * Get all the time zones that Tableau supports
     *
     * @return List of TimeZone that Tableau supports
     */
    List<TimeZone> getAvailableTimeZones();

    /**
     * Get all the site IDs with self service schedules for refresh off
     *
     * @return list of ids
     */
    List<Integer> getSiteIdsWithRefreshSSSOff();

    /**
     * Is personal space enabled on the site.
     *
     * @param user
     *            caller.
     * @return True or false
    */
    boolean isPersonalSpaceEnabled(IAuthenticatedUser user);

    /**
     * Gets personal space storage quota for a given user
     * @param user
     *            caller.
     * @return personal space storage quota for the user
     */
    Long getPersonalSpaceStorageQuota(IAuthenticatedUser user);

    /**
     * Is personal space enabled for a given list of sites
     *
     * @param siteId ids of the sites
     * @return A map that maps each site ID to whether personal space is enabled on it.
     */
    Map<Integer, Boolean> isPersonalSpaceEnabled(IAuthenticatedUser user, List<Integer> siteId);

    /**
     * Get the total storage quota for a given site.
     *
     * @return Long value in bytes for site quota
     */
    Long getTotalSiteStorageQuotaInBytes(IAuthenticatedUser user, int siteId);

    /**
     * Bulk API to get storage quota for all sites in a given list.
     *
     * @return a map of (SiteID : Quota).
     */
    Map<Integer, Long> getPersonalSpaceStorageQuotas(IAuthenticatedUser user, List<Integer> siteIds);

    /**
     * Set the default_backgrounder_governance flag for the sites
     */
    void setBackgrounderGovernanceDefaultLimit(IAuthenticatedUser admin, List<Integer> siteIds, boolean setDefault);

    /**
     * Enables or disables the Run Now button on sites.
     * @param siteAdmin
     *            caller.
     *
     * @param siteIds
     *            list of site ids.
     *
     * @param enable
     *            whether to enable Run Now.
     */
    void setRunNowEnabled(IAuthenticatedUser siteAdmin, List<Integer> siteIds, boolean enable);

    /**
     * Indicates whether Run Now button is enabled on site.
     * @param user
     *            caller.
     *
     * @return True or False
     */
    boolean isRunNowEnabledOnSite(IAuthenticatedUser user);
}
