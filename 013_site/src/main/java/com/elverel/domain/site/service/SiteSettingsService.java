/*
 * Answers site settings by loading the site through the injected site service and reading one
 * property from it. isGuestEnabledOnSite looks the site up by its id and returns its guest-access
 * flag. canAllUsersSeeOtherUsers finds the site from the authenticated user, casts its structural
 * object to the Site entity, and compares that entity's user-visibility setting with FULL. Both
 * methods read the site at call time, so they hold no copy of their own between calls.
 */
package com.elverel.domain.site.service;

import com.elverel.domain.site.AskDataMode;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettings;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.site.SiteAdminSiteParams;
import com.elverel.domain.site.SiteParams;
import com.elverel.domain.site.UserVisibility;
import com.elverel.domain.site.entity.Site;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Site settings, read from the site's row in the sites table.
 */
@Service
public class SiteSettingsService implements ISiteSettingsService {
    /**
     * Source of the site objects that every implemented check reads; it is set once in the
     * constructor and never reassigned.
     */
    private final ISiteService m_siteService;

    /**
     * Spring injects the site service here when it builds this bean, so the field is in place
     * before any setting is read.
     */
    @Autowired
    public SiteSettingsService(ISiteService siteService) {
        m_siteService = siteService;
    }

    /**
     * The site is looked up by its numeric id, not through a user, so the answer does not depend
     * on who is asking.
     */
    @Override
    public boolean isGuestEnabledOnSite(int siteId) {
        return m_siteService.getSite(siteId).isGuestAccessEnabled();
    }

    /**
     * Uses the site the user is working in, not a site id, so two users on different sites can get
     * different answers.
     */
    @Override
    public boolean canAllUsersSeeOtherUsers(IAuthenticatedUser localUser) {
        // The cast assumes the structural object behind the site is the Site entity; any other
        // type would end the call with a ClassCastException.
        Site site = (Site) m_siteService.getSite(localUser).getStructuralObject();
        // Only FULL gives true; every other UserVisibility value, and a null setting, compares
        // unequal and gives false.
        return site.getUserVisibility() == UserVisibility.FULL;
    }

    @Override public ISite updateSiteSettingsForServerAdmin(IAuthenticatedUser adminUser, int siteId, SiteParams siteParams, boolean isBackgrounderOff) { throw new UnsupportedOperationException(); }
    @Override public ISite updateSiteSettingsForSiteAdmin(IAuthenticatedUser adminUser, int siteId, SiteAdminSiteParams siteParams) { throw new UnsupportedOperationException(); }
    @Override public ISite updateSiteBridgeSettingsForSiteAdmin(IAuthenticatedUser adminUser, int siteId, boolean isBridgeOn) { throw new UnsupportedOperationException(); }
    @Override public void updateSiteDefaultStartPage(IAuthenticatedUser user, String startPage) { throw new UnsupportedOperationException(); }
    @Override public void updateSiteDefaultStartPageSystemAdmin(IAuthenticatedUser user, String startPage, int siteId) { throw new UnsupportedOperationException(); }
    @Override public void setSiteSelfServiceSchedulesFlag(IAuthenticatedUser admin, int siteId, boolean selfServiceSchedulesEnabled) { throw new UnsupportedOperationException(); }
    @Override public void setSiteDataAlertsEnabledFlag(IAuthenticatedUser siteAdmin, int siteId, boolean dataAlertsEnabled) { throw new UnsupportedOperationException(); }
    @Override public boolean isEditingFlowsEnabled(IAuthenticatedUser user, int siteId) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, Boolean> isEditingFlowsEnabledOnSites(IAuthenticatedUser user, List<Integer> siteIds) { throw new UnsupportedOperationException(); }
    @Override public boolean isSchedulingFlowsEnabled(IAuthenticatedUser user, int siteId) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, Boolean> isSchedulingFlowsEnabledOnSites(IAuthenticatedUser user, List<Integer> siteIds) { throw new UnsupportedOperationException(); }
    @Override public boolean isEinsteinInFlowEnabled(int siteId) { throw new UnsupportedOperationException(); }
    @Override public boolean isFlowsEnabled(IAuthenticatedUser user, int siteId) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, Boolean> isFlowsEnabled(IAuthenticatedUser user, List<Integer> siteIds) { throw new UnsupportedOperationException(); }
    @Override public void setFlowsEnabled(IAuthenticatedUser siteAdmin, List<Integer> siteIds, boolean enable) { throw new UnsupportedOperationException(); }
    @Override public boolean isLinkedTaskRunNowEnabled(IAuthenticatedUser user) { throw new UnsupportedOperationException(); }
    @Override public boolean isLinkedTaskSchedulingEnabled(int siteId) { throw new UnsupportedOperationException(); }
    @Override public void setLinkedTaskSchedulingEnabled(IAuthenticatedUser siteAdmin, List<Integer> siteIds, boolean enable) { throw new UnsupportedOperationException(); }
    @Override public void setLinkedTaskRunNowEnabled(IAuthenticatedUser siteAdmin, List<Integer> siteIds, boolean enable) { throw new UnsupportedOperationException(); }
    @Override public void setFlowParametersEnabled(IAuthenticatedUser siteAdmin, List<Integer> siteIds, boolean enable) { throw new UnsupportedOperationException(); }
    @Override public void setFlowParametersAnyTypeEnabled(IAuthenticatedUser siteAdmin, List<Integer> siteIds, boolean enable) { throw new UnsupportedOperationException(); }
    @Override public boolean isFlowParametersEnabledForUser(IAuthenticatedUser user) { throw new UnsupportedOperationException(); }
    @Override public boolean isFlowParametersAnyTypeEnabledForUser(IAuthenticatedUser user) { throw new UnsupportedOperationException(); }
    @Override public boolean isFlowOutputSubscriptionsEnabled(int siteId) { throw new UnsupportedOperationException(); }
    @Override public boolean isFlowOutputSubscriptionsDataAsEmailAttachmentEnabled(int siteId) { throw new UnsupportedOperationException(); }
    @Override public boolean isFlowOutputSubscriptionsDataInEmailBodyEnabled(int siteId) { throw new UnsupportedOperationException(); }
    @Override public boolean isDqwSubscriptionsEnabled(IAuthenticatedUser user, int siteId) { throw new UnsupportedOperationException(); }
    @Override public int enableCatalogingOnAllSites(IAuthenticatedUser user) { throw new UnsupportedOperationException(); }
    @Override public void setDerivedPermissionsEnabledOnAllSites(IAuthenticatedUser user) { throw new UnsupportedOperationException(); }
    @Override public boolean isNamedSharingEnabled(IAuthenticatedUser user) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, Boolean> isNamedSharingEnabled(IAuthenticatedUser user, List<Integer> siteIds) { throw new UnsupportedOperationException(); }
    @Override public boolean isCatalogingEnabled(IAuthenticatedUser user, int siteId) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, Boolean> isCatalogingEnabled(IAuthenticatedUser user, List<Integer> siteIds) { throw new UnsupportedOperationException(); }
    @Override public boolean usersHaveAccessToSharedCustomViews(IAuthenticatedUser localUser) { throw new UnsupportedOperationException(); }
    @Override public UserVisibility getUserVisibility(IAuthenticatedUser localUser) { throw new UnsupportedOperationException(); }
    @Override public UserVisibility getUserVisibility(IAuthenticatedUser localUser, Integer siteId) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, UserVisibility> getUserVisibility(IAuthenticatedUser user, List<Integer> siteIds) { throw new UnsupportedOperationException(); }
    @Override public boolean isRequestAccessEnabled(IAuthenticatedUser user) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, Boolean> isRequestAccessEnabled(IAuthenticatedUser user, List<Integer> siteIds) { throw new UnsupportedOperationException(); }
    @Override public AskDataMode getAskDataMode(int siteId) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, AskDataMode> getAskDataMode(IAuthenticatedUser user, List<Integer> siteIds) { throw new UnsupportedOperationException(); }
    @Override public boolean isWebExtractionEnabled(IAuthenticatedUser user, int siteId) { throw new UnsupportedOperationException(); }
    @Override public ISiteSettings getSiteSettings(int siteId) { throw new UnsupportedOperationException(); }
    @Override public boolean isPublicCollectionsEnabled(IAuthenticatedUser localUser) { throw new UnsupportedOperationException(); }
    @Override public boolean isPublicCollectionsEnabledOnSite(int siteId) { throw new UnsupportedOperationException(); }
    @Override public void setSelfServiceScheduleForRefresh(IAuthenticatedUser admin, int siteId, boolean selfServiceRefreshEnabled) { throw new UnsupportedOperationException(); }
    @Override public void setSelfServiceScheduleForFlow(IAuthenticatedUser admin, int siteId, boolean selfServiceSchedulesEnabled) { throw new UnsupportedOperationException(); }
    @Override public boolean isTimeZoneSupported(String timeZone) { throw new UnsupportedOperationException(); }
    @Override public List<TimeZone> getAvailableTimeZones() { throw new UnsupportedOperationException(); }
    @Override public List<Integer> getSiteIdsWithRefreshSSSOff() { throw new UnsupportedOperationException(); }
    @Override public boolean isPersonalSpaceEnabled(IAuthenticatedUser user) { throw new UnsupportedOperationException(); }
    @Override public Long getPersonalSpaceStorageQuota(IAuthenticatedUser user) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, Boolean> isPersonalSpaceEnabled(IAuthenticatedUser user, List<Integer> siteId) { throw new UnsupportedOperationException(); }
    @Override public Long getTotalSiteStorageQuotaInBytes(IAuthenticatedUser user, int siteId) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, Long> getPersonalSpaceStorageQuotas(IAuthenticatedUser user, List<Integer> siteIds) { throw new UnsupportedOperationException(); }
    @Override public void setBackgrounderGovernanceDefaultLimit(IAuthenticatedUser admin, List<Integer> siteIds, boolean setDefault) { throw new UnsupportedOperationException(); }
    @Override public void setRunNowEnabled(IAuthenticatedUser siteAdmin, List<Integer> siteIds, boolean enable) { throw new UnsupportedOperationException(); }
    @Override public boolean isRunNowEnabledOnSite(IAuthenticatedUser user) { throw new UnsupportedOperationException(); }
}
