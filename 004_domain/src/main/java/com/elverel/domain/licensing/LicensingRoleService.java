/*
 * Decides and enforces how many users may hold each licensing role, for the whole server and for
 * single sites. Capacity questions go through LicensingModel objects that the
 * LicensingModelFactory builds per call, either system-wide or for one site. The factory is handed
 * this service, so models can call back into it. When a model reports negative unused capacity for
 * a role it allows to deactivate, users are unlicensed: one system user at a time through the
 * system user service, or in one bulk call per site through the user service. Role-change checks
 * combine the system model with a site model, chosen by the site's tier capacities and the
 * "saas.enabled" and "public.enabled" config flags.
 */
package com.elverel.domain.licensing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.newrelic.api.agent.Trace;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISiteRoleService;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.InsufficientLicenseException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.utils.ResultMapUtils;
import com.elverel.domain.user.util.UserUtils;
import com.elverel.instrumentation.Instrumentation;
import com.elverel.instrumentation.Instrumented;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.OptimisticLockException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of ILicensingRoleService. See interface for details.
 */
@Service
public class LicensingRoleService implements ILicensingRoleService {

    /**
     * Public constants, so the same text can be referenced from outside this class; the first
     * prefixes the site admin count message logged in instrumentSiteAdminCount.
     */
    public static final String SITE_ADMINISTRATOR_COUNT_LOG_PHRASE = "Site administrator count is";
    public static final String LICENSE_CHECK_DEACTIVATING_LOG_PHRASE = "Deactivating licenses to meet role constraints";
    private final Logger m_logger = LoggerFactory.getLogger(LicensingRoleService.class);

    /**
     * Collaborators set once in the constructor and never reassigned.
     */
    private final IAppConfig m_appConfig;
    private final IUserService m_userService;
    private final IServerLicenseService m_serverLicenseService;
    private final ISiteRoleService m_siteRoleService;
    private final ISiteService m_siteService;
    private final ISystemUserService m_systemUserService;
    /**
     * Not injected but built in the constructor, after every other field is set, because it
     * receives this instance along with the other services.
     */
    private final LicensingModelFactory m_licensingModelFactory;
    private final ILicensingRoleDao m_licensingRoleDao;

    /**
     * Spring injects the seven dependencies; the licensing role DAO is used only by
     * refreshLicensingRoleCount.
     */
    @Autowired
    public LicensingRoleService(
            IAppConfig appConfig,
            IUserService userService,
            IServerLicenseService serverLicenseService,
            ISiteRoleService siteRoleService,
            ISystemUserService systemUserService,
            ILicensingRoleDao licensingRoleDao,
            ISiteService siteService) {

        m_appConfig = appConfig;
        m_userService = userService;
        m_serverLicenseService = serverLicenseService;
        m_siteRoleService = siteRoleService;
        m_systemUserService = systemUserService;
        m_licensingRoleDao = licensingRoleDao;
        m_siteService = siteService;
        m_licensingModelFactory = new LicensingModelFactory(
                this,
                m_serverLicenseService,
                m_systemUserService,
                m_userService,
                m_siteService);
    }

    /**
     * Joins any caller transaction and rolls back on any exception, checked ones included, so
     * database changes made before a failure are undone with it.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void resolveInvalidLicenses(final IAuthenticatedUser authUser) {
        unlicenseToMeetRoleConstraints(authUser);
    }

    /**
     * Works from one system model and acts only on the roles that model lists as deactivatable,
     * computing unused capacity once for that whole set and then reading it per role.
     */
    @Instrumented("service.licensingRole.unlicenseToMeetRoleConstraints")
    private void unlicenseToMeetRoleConstraints(final IAuthenticatedUser authUser) {
        LicensingModel licensingModel = m_licensingModelFactory.createSystemLicensingModel(authUser);
        List<LicensingRoleType> deactivatableLicensingRoles = licensingModel.getDeactivatableLicensingRoles();

        Map<LicensingRoleType, CapacityCounter> unusedSystemCapacities =
                licensingModel.getUnusedCapacities(ImmutableSet.copyOf(deactivatableLicensingRoles));

        for (LicensingRoleType licensingRole : deactivatableLicensingRoles) {
            // Negative headroom means more users hold the role than the server allows; for example
            // headroom -3 gives 3 users to unlicense.
            int headroom = unusedSystemCapacities.get(licensingRole).intValue();
            String metricName = "service.licensingRole.periodicChecker.numberOfUsersUnlicensed";
            if (headroom >= 0) {
                m_logger.info("headroom is {} for licensing role {}. Not deactivating any licenses.", headroom, licensingRole.getStrIdentifier());
                // Zero is sampled so the metric gets a point on every run, even when nothing is
                // unlicensed.
                Instrumentation.sample(metricName, 0L);
            } else {
                m_logger.info("headroom is {} for licensing role {}. Deactivating licenses to meet role constraints", headroom, licensingRole.getStrIdentifier());
                int maxNumOfUsersToUnlicense = -headroom;
                unlicenseTopUsers(authUser, maxNumOfUsersToUnlicense, licensingRole);
                // Samples the requested number, not how many unlicenseTopUsers actually
                // unlicensed; users not found or hit by a lock conflict are not subtracted.
                Instrumentation.sample(metricName, maxNumOfUsersToUnlicense);
            }
        }
    }

    /**
     * Has no transaction annotation of its own. The site admin count is sampled and logged at the
     * end whether or not the capacity check ran.
     */
    @Instrumented("service.licensingRole.unlicenseUsersExceedingSiteLicenseCapacity")
    public void unlicenseUsersExceedingSiteLicenseCapacity(final IAuthenticatedUser authUser, int siteId){
        ISite site = m_siteService.getSite(siteId);

        // isSiteCapacityCheckEnabled throws PermissionDeniedException unless the caller is a
        // system or site admin, so such callers fail here before anything changes.
        if(isSiteCapacityCheckEnabled(authUser, siteId)){
            // The downgrade runs before the model is built, so the model counts the downgraded
            // admins in their new role.
            if (isAdminDowngradeRequired(authUser, site)) {
                m_userService.downgradeSiteAdminCreatorsToSiteAdminExplorers(authUser, siteId);
            }
            LicensingModel licensingModel = m_licensingModelFactory.createSiteLicensingModelWithoutInstrumentation(authUser, site);
            List<LicensingRoleType> deactivatableLicensingRoles = licensingModel.getDeactivatableLicensingRoles();
            Map<LicensingRoleType, CapacityCounter> unusedSiteCapacities = licensingModel.getUnusedCapacities(ImmutableSet.copyOf(deactivatableLicensingRoles));

            for (LicensingRoleType licensingRole : deactivatableLicensingRoles) {
                int headroom = unusedSiteCapacities.get(licensingRole).intValue();

                if (headroom < 0) {
                    m_logger.info("headroom is less than 0. Deactivating licenses to meet site constraints");
                    // Candidates are drawn from this role's site roles and all higher ones, since
                    // users in higher roles also use up this role's capacity.
                    Set<SiteRole> siteRoles = LicensingModel.getSiteRolesForLicensingRoleIncludingHigherRoles(licensingRole);
                    int numberOfUsersToUnlicense = -headroom;
                    m_logger.info("Attempting to unlicense " + numberOfUsersToUnlicense + " users " +
                            "due to site capacity limit.");
                    try {
                        // Site role groups for the three licensed tiers are resolved here and
                        // passed to the bulk call alongside the candidate roles.
                        Set<SiteRole> viewer = getSiteRolesForLicensingRole(LicensingRoleType.VIEWER);
                        Set<SiteRole> explorer = getSiteRolesForLicensingRole(LicensingRoleType.EXPLORER);
                        Set<SiteRole> creator = getSiteRolesForLicensingRole(LicensingRoleType.CREATOR);
                        m_userService.unlicenseUsersByCapacity(
                                authUser,
                                siteId,
                                siteRoles,
                                numberOfUsersToUnlicense,
                                viewer,
                                explorer,
                                creator);
                        String metricName = "service.licensingRole.siteExceedingCapacity.numberOfUsersUnlicensed";
                        Instrumentation.sample(metricName, numberOfUsersToUnlicense);
                    } catch(Exception ex) {
                        m_logger.error(ExceptionUtils.getMessage(ex));
                        throw new InsufficientLicenseException(UserErrorCode.USER_INSUFFICIENT_LICENSES,
                                "There is not enough site licenses");
                    }

                }
            }
        }
        // Runs on every call, including when the site capacity check is disabled.
        instrumentSiteAdminCount(authUser, site);
    }

    /**
     * Counts users holding any admin site role on the site with no user filter, samples the total
     * and logs it, at error level when it is zero. Every exception is caught and logged as a
     * warning, so this step cannot fail the caller.
     */
    private void instrumentSiteAdminCount(IAuthenticatedUser authUser, ISite site) {
        try {
            Map<SiteRole, Integer> siteAdminsCountMap = m_userService.getUserCountsBySiteRolesForSite(
                    authUser,
                    site.getId(),
                    ImmutableSet.copyOf(UserUtils.getAdminSiteRoles()),
                    EnumSet.noneOf(UsersFilter.class));

            // Adds the per-role counts; for example two site admin creators and one site admin
            // explorer give 3.
            int siteAdminCount = LicensingModel.sum(siteAdminsCountMap.values());

            Instrumentation.sample(
                    "service.licensingRole.siteAdminCount",
                    siteAdminCount);

            final String message = SITE_ADMINISTRATOR_COUNT_LOG_PHRASE + " {} on site {} ({})";

            if (siteAdminCount == 0) {
                m_logger.error(message, siteAdminCount, site.getName(), site.getUrlNamespace());
            }
            else {
                m_logger.info(message, siteAdminCount, site.getName(), site.getUrlNamespace());
            }
        } catch (Exception e) {
            // Warn and continue.
            m_logger.warn("Error instrumenting zero site admin count. Warn and continue.", e);
        }
    }

    /**
     * Asks for at most maxNumberOfUsersToUnlicense user ids holding the role, in the order the
     * system user service returns them, and unlicenses them one by one. Zero or a negative number
     * skips straight to the summary log with both counts at 0.
     */
    private void unlicenseTopUsers(IAuthenticatedUser authUser, int maxNumberOfUsersToUnlicense, LicensingRoleType licensingRole) {
        int count = 0;
        int failed = 0;

        if (maxNumberOfUsersToUnlicense > 0) {
            // Only the site roles of exactly this licensing role are requested, unlike the site
            // path, which includes higher roles.
            List<SystemUserId> suIds = CheckedExceptionHandler.wrapUserVisibilityException(() ->
                    m_systemUserService.orderedSystemUserIdsBySubscriptionRole(
                            authUser,
                            LicensingModel.getSiteRolesForLicensingRole(licensingRole),
                            maxNumberOfUsersToUnlicense));
            for (SystemUserId suId : suIds) {
                m_logger.info("Deactivating license of user with system user id {}", suId);
                final ISystemUser systemUser = CheckedExceptionHandler.wrapUserVisibilityException(() ->
                        m_systemUserService.findSystemUserById(authUser, suId));
                // A user that cannot be found is logged and skipped, counting as neither done nor
                // failed, so fewer users than requested can end up unlicensed.
                if (systemUser != null) {
                    try {
                        m_systemUserService.unlicenseSystemUser(suId, authUser);
                        count++;
                    } catch (OptimisticLockException e) {
                        failed++;
                        m_logger.warn("Failed to unlicense user with system user id {}", suId, e);
                    }
                } else {
                    m_logger.warn("Cannot find user with id {}", suId);
                }
            }
        }
        m_logger.info("LicensingRole SET {} USERS with License level {} TO 'unlicensed' DUE TO INSUFFICIENT LICENSES, and failed to SET {} USERS TO 'unlicensed'"
                , count, licensingRole.getName(), failed);
    }

    /**
     *  Ensures there is enough license capacity on the server, such that the system admin user can be added to the server.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void ensureFreeSystemAdminLicense(IAuthenticatedUser authUser) {
        // Works out the licensing role the system admin's site role requires and unlicenses enough
        // users in it to leave one free slot. For example free 0 gives count 1 and one user is
        // unlicensed, free 2 gives count -1 and nothing happens, and free -2 gives count 3.
        final int numLicensesNeeded = 1;
        LicensingRoleType systemAdminLicenseRole = getSystemAdminLicenseRole(authUser);
        m_logger.debug("Server is not a core license. Checking if there are at least {} free {} + licenses", numLicensesNeeded, systemAdminLicenseRole);
        int free = m_licensingModelFactory.createSystemLicensingModel(authUser).getUnusedCapacity(systemAdminLicenseRole).intValue();
        int count = numLicensesNeeded - free;
        unlicenseTopUsers(authUser, count, systemAdminLicenseRole);
    }

    /**
     * Returns the max number of licenses server can support, which equals the aggregated server capacity of all
     * licensing roles that require a license
     */
    public int getTotalNumberOfLicenses() {
        // Each role's capacity is an int, so the total is summed in a long; saturatedCast then
        // clamps it to the int range instead of wrapping.
        long capacityLimit = 0L;

        for (LicensingRoleType role : LicensingRoleType.values()) {
            if (role.requiresLicense()) {
                capacityLimit += m_serverLicenseService.getCapacity(role);
            }
        }

        return Ints.saturatedCast(capacityLimit);
    }

    /**
     * Returns the server capacity for one role as is, with no site or usage taken into account.
     */
    public int getServerLicenseCapacityForRole(LicensingRoleType licensingRoleType) {
        return m_serverLicenseService.getCapacity(licensingRoleType);
    }

    /**
     * True only when "saas.enabled" is set, the site has no Creator tier capacity but some
     * Explorer capacity, and it has site admin creators but no site admin explorers.
     */
    @VisibleForTesting
    boolean isAdminDowngradeRequired(final IAuthenticatedUser authUser, ISite site) {
        //Downgrade needs to run ONLY if it is online (saas = true)
        if(!m_appConfig.getBool("saas.enabled")){
            return false;
        }

        // Counts users in each admin site role on this site, with no user filter.
        final Map<SiteRole, Integer> adminCountBySiteRole = m_userService.getUserCountsBySiteRolesForSite(
                authUser,
                site.getId(),
                ImmutableSet.copyOf(UserUtils.getAdminSiteRoles()),
                EnumSet.noneOf(UsersFilter.class));

        int siteId = site.getId();
        // Read through getTierCapacityForOnlineLegacySite, so a SaaS site with no tier capacities
        // reads as Creator 0 and Explorer equal to its user quota, which can satisfy the condition
        // below.
        int creatorCapacity = getTierCapacityForOnlineLegacySite(LicensingRoleType.CREATOR, siteId);
        int explorerCapacity = getTierCapacityForOnlineLegacySite(LicensingRoleType.EXPLORER, siteId);
        // Viewer capacity is read only for the log message.
        int viewerCapacity = getTierCapacityForOnlineLegacySite(LicensingRoleType.VIEWER, siteId);

        // If there is no Creator capacity, but there is Explorer capacity, we do not allow Site Admin Creators.
        // In this case, first we downgrade all Site Admin Creators to Site Admin Explorers.
        if (creatorCapacity == 0 && explorerCapacity > 0
                && adminCountBySiteRole.get(SiteRole.SITE_ADMIN_CREATOR) > 0
                && adminCountBySiteRole.get(SiteRole.SITE_ADMIN_EXPLORER) == 0){

            m_logger.info("Site {} has only Site Admin Creators and no Site Admin Explorers, but has "
                            + "capacities: Creators {}, Explorers {}, Viewers {}, Site Admin Creator Count {}, Site Admin Explorer Count {}. "
                            + "Downgrading a Site Admin Creator to Site Admin Explorer",
                    site.getName(), creatorCapacity, explorerCapacity, viewerCapacity, adminCountBySiteRole.get(SiteRole.SITE_ADMIN_CREATOR), adminCountBySiteRole.get(SiteRole.SITE_ADMIN_EXPLORER));
            return true;
        }
        return false;
    }

    /**
     * Reads unused capacity for one role from a system model requested from the factory on each
     * call; nothing is cached here.
     */
    @VisibleForTesting
    CapacityCounter getUnusedSystemCapacity(IAuthenticatedUser authUser, LicensingRoleType role) {
        return m_licensingModelFactory.createSystemLicensingModel(authUser).getUnusedCapacity(role);
    }

    /**
     * Site counterpart of getUnusedSystemCapacity, using createSiteLicensingModel rather than the
     * variant the site capacity check uses.
     */
    @VisibleForTesting
    CapacityCounter getUnusedSiteCapacity(IAuthenticatedUser authUser, ISite site, LicensingRoleType newRoleType) {
        return m_licensingModelFactory.createSiteLicensingModel(authUser, site).getUnusedCapacity(newRoleType);
    }

    /**
     * Read-only transaction that does not roll back on exceptions. Each listed role is counted by
     * the system user service by subscription role; the first four go through private helpers that
     * pass that same role, and any role not listed throws InvalidParameterException.
     */
    @Transactional(noRollbackFor = Exception.class, readOnly = true)
    @Override
    public long getTotalSystemUsersCountByLicensingRole(final IAuthenticatedUser authUser, final LicensingRoleType role) {
        switch (role) {
            case EXPLORER:
                return getSystemUsersCountForInteractors(authUser);
            case CREATOR:
                return getSystemUsersCountForAuthors(authUser);
            case VIEWER:
                return getSystemUsersCountForBasic(authUser);
            case UNLICENSED:
                return getSystemUsersCountForUnlicensed(authUser);
            case GUEST:
                return m_systemUserService.getSystemUsersCountBySubscriptionRole(authUser, role);
            case SUPPORT:
                return m_systemUserService.getSystemUsersCountBySubscriptionRole(authUser, role);
            default:
                throw new InvalidParameterException(CommonErrorCode.UNEXPECTED_PARAMETER_VALUE,
                        "Unsupported LicensingRoleType: " + role);
        }
    }

    /**
     * A user is permitted an elevated role provided there is sufficient capacity to cover both the
     * user's original role, and the elevated permission.
     */
    @Transactional(noRollbackFor = Exception.class, readOnly = true)
    @Instrumented("service.licensingRole.hasCapacityToChangeRole")
    @Override
    public boolean hasCapacityToChangeRole(IAuthenticatedUser authUser, int targetUserId, SiteRole newRole) {
        // The current licensing role comes from the site roles returned for the target's system
        // user, while the site-level checks below use only the target's role on this site.
        final IUser targetUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> m_userService.getUserForId(authUser, targetUserId));
        final LicensingRoleType currentLicensingRole = getLicensingRole(authUser, targetUser.getSystemUser().getSystemUserId());
        final LicensingRoleType newRequiredRole = LicensingModel.getRequiredLicensingRole(newRole);

        boolean hasSystemCapacity = m_licensingModelFactory.createSystemLicensingModel(authUser).hasCapacity(currentLicensingRole, newRequiredRole);

        // Sites without tiered capacities are judged on system capacity alone.
        if (!m_siteService.isTieredSiteCapacitiesEnabled(targetUser.getSiteId())) {
            return hasSystemCapacity;
        }

        if (hasSystemCapacity) {
            //Quota check for public
            if (m_appConfig.getBool("public.enabled")) {
                return true;
            }
            final ISite targetSite = m_siteService.getSite(targetUser.getSiteId());

            // Here tiered capacities are on and public is off, so a false result means at least
            // one tier capacity is null and the invalid-site model is used instead.
            if (isSiteCapacityCheckEnabled(authUser, targetUser.getSiteId())) {
                return hasCapacityForTieredSite(authUser, targetUser, targetSite, newRequiredRole);
            }
            //Invalid Site configuration, Hack for public.
            return hasCapacityForInvalidSiteHack(authUser, targetUser, targetSite, newRequiredRole);
        } else {
            //System does not have capacity, return hasSystemCapacity
            m_logger.warn("Invalid System Capacity on Online.");
            return hasSystemCapacity;
        }
    }

    /**
     * Checks the move from the target's current role on this site to the new role against a site
     * model from createSiteLicensingModel.
     */
    private boolean hasCapacityForTieredSite(final IAuthenticatedUser authUser, IUser targetUser, ISite targetSite,
            LicensingRoleType newRequiredRole) {
        final LicensingRoleType currentRequiredRoleForSite = getRequiredLicensingRole(targetUser.getSiteRole());
        final LicensingModel siteLicensingModel = m_licensingModelFactory.createSiteLicensingModel(authUser, targetSite);
        return siteLicensingModel.hasCapacity(currentRequiredRoleForSite, newRequiredRole);
    }

    /**
     * Same check as hasCapacityForTieredSite, but against the model from
     * createInvalidSiteLicensingModel, used when a site's tier capacities are incomplete.
     */
    private boolean hasCapacityForInvalidSiteHack(final IAuthenticatedUser authUser, IUser targetUser, ISite targetSite,
            LicensingRoleType newRequiredRole) {
        m_logger.warn("Some of the capacities are null. log capacities.");
        final LicensingRoleType currentRequiredRoleForSite = getRequiredLicensingRole(targetUser.getSiteRole());
        final LicensingModel siteLicensingModel = m_licensingModelFactory.createInvalidSiteLicensingModel(authUser, targetSite);
        return siteLicensingModel.hasCapacity(currentRequiredRoleForSite, newRequiredRole);
    }

    /**
     * True only when all three tier capacities are unset; a site with any of them set is read
     * field by field.
     */
    private boolean areAllTierCapacitiesNull(ISite site) {
        return site.getTierInteractorCapacity() == null &&
                site.getTierBasicUserCapacity() == null &&
                site.getTierAuthorCapacity() == null;
    }

    /**
     * Returns a nullable Integer: outside the SaaS fallback, an unset tier capacity comes back as
     * null. For example, with SaaS on, all tiers null and a user quota of 25, EXPLORER gives 25
     * and CREATOR and VIEWER give 0.
     */
    @Trace
    public Integer getTierCapacityForOnlineLegacySite(LicensingRoleType licensingRole, int siteId) {
        final boolean isSaas = m_appConfig.getBool("saas.enabled");
        ISite site = m_siteService.getSite(siteId);

        // In SaaS, a site without any tier capacity gets its user quota as Explorer capacity and none for the
        // other roles.
        if (isSaas && areAllTierCapacitiesNull(site)) {
            if (licensingRole == LicensingRoleType.EXPLORER) {
                return site.getUserQuota();
            }
            return 0;
        }
        else {
            switch (licensingRole) {
                case EXPLORER:
                    return site.getTierInteractorCapacity();
                case CREATOR:
                    return site.getTierAuthorCapacity();
                case VIEWER:
                    return site.getTierBasicUserCapacity();
                // These roles have no tier field and throw here, although under the SaaS fallback
                // above they return 0 instead.
                case UNLICENSED:
                case GUEST:
                case SUPPORT:
                    throw new IllegalArgumentException("No site license capacity defined for " + licensingRole);
                default:
                    throw new IllegalStateException("Unhandled case while getting tier capacities - " + licensingRole);
            }
        }
    }

    /**
     * The permission check runs first and throws for callers who are neither system nor site
     * admins; each tier lookup then fetches the site again.
     */
    public boolean isSiteCapacityCheckEnabled(IAuthenticatedUser authUser, int siteId) {
        isSystemOrContentAdmin(authUser);
        boolean isSiteQuotaEnabled = m_siteService.isTieredSiteCapacitiesEnabled(siteId);
        boolean isNotPublic = !m_appConfig.getBool("public.enabled");
        Integer basicCapacity = getTierCapacityForOnlineLegacySite(LicensingRoleType.VIEWER, siteId);
        Integer authorCapacity = getTierCapacityForOnlineLegacySite(LicensingRoleType.CREATOR, siteId);
        Integer interactorCapacity = getTierCapacityForOnlineLegacySite(LicensingRoleType.EXPLORER, siteId);
        // Under the SaaS fallback the Creator and Viewer values are 0 and Explorer is the user
        // quota, so such a site has limits exactly when its user quota is set.
        final boolean hasCapacityLimits = interactorCapacity != null && basicCapacity != null && authorCapacity != null;

        boolean result = isSiteQuotaEnabled && isNotPublic && hasCapacityLimits;
        m_logger.debug("isSiteCapacityCheckEnabled: {}, isSiteQuotaEnabled: {}, public: {}, Tier Explorer Capacity: {}, Tier Viewer Capacity: {}, Tier Creator Capacity: {}",
                result, isSiteQuotaEnabled, !isNotPublic, interactorCapacity, basicCapacity, authorCapacity);
        return result;
    }

    /**
     * Counts site users in this licensing role's own site roles with no user filter; higher roles
     * are not included.
     */
    public long getSiteUsersCountByLicensingRole(IAuthenticatedUser authUser, int siteId, LicensingRoleType licensingRole) {
        Set<SiteRole> siteRoleGroup = LicensingModel.getSiteRolesForLicensingRole(licensingRole);
        return m_userService.getSumUserCountHavingSiteRolesForSite(authUser, siteId, siteRoleGroup, EnumSet.noneOf(UsersFilter.class));
    }

    /**
     * Returns nothing and acts as a guard: it throws PermissionDeniedException unless the caller
     * is a system admin or a site admin.
     */
    private void isSystemOrContentAdmin(IAuthenticatedUser authUser) {
        if (!authUser.isSystemAdmin() && !authUser.isSiteAdmin()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS);
        }
    }

    /**
     * Checks system capacity only, for moving the user from their current licensing role to the
     * one the system admin site role requires.
     */
    @Override
    public boolean canAssignSystemAdminLicenseRole(final IAuthenticatedUser authUser, SystemUserId systemUserId) {
        final LicensingRoleType systemAdminLicensingRole = getSystemAdminLicenseRole(authUser);
        final LicensingRoleType currentRole = getLicensingRole(authUser, systemUserId);

        return m_licensingModelFactory.createSystemLicensingModel(authUser).hasCapacity(currentRole, systemAdminLicensingRole);
    }

    /**
     * Passes the server license service's core license answer through unchanged.
     */
    public boolean hasCoreLicense() {
        return m_serverLicenseService.isServerCoreLicense();
    }

    /**
     * Each of these helpers counts system users for one fixed subscription role.
     */
    private long getSystemUsersCountForInteractors(IAuthenticatedUser authUser) {
        return m_systemUserService.getSystemUsersCountBySubscriptionRole(authUser, LicensingRoleType.EXPLORER);
    }

    private long getSystemUsersCountForAuthors(IAuthenticatedUser authUser) {
        return m_systemUserService.getSystemUsersCountBySubscriptionRole(authUser, LicensingRoleType.CREATOR);
    }

    private long getSystemUsersCountForBasic(IAuthenticatedUser authUser) {
        return m_systemUserService.getSystemUsersCountBySubscriptionRole(authUser, LicensingRoleType.VIEWER);
    }

    private long getSystemUsersCountForUnlicensed(IAuthenticatedUser authUser) {
        return m_systemUserService.getSystemUsersCountBySubscriptionRole(authUser, LicensingRoleType.UNLICENSED);
    }

    /**
     * Gets users' subscription roles for the given systemUserIds.
     */
    public Map<SystemUserId, LicensingRoleType> getLicensingRoleBatch(IAuthenticatedUser authUser, Set<SystemUserId> systemUserIds) {
        // Ids missing from the service result are filled in as UNLICENSED, so every requested id
        // gets an entry.
        final Map<SystemUserId, Set<SiteRole>> idToSiteRoles = m_userService.getSiteRolesForSystemUsers(authUser, systemUserIds);
        // Maps.transformValues returns a lazy view over idToSiteRoles, computing each licensing
        // role when it is read.
        final Map<SystemUserId, LicensingRoleType> idToLicensingRole = Maps.transformValues(idToSiteRoles,
                siteRoles -> LicensingModel.getRequiredLicensingRole(siteRoles));

        return ResultMapUtils.fillMissingKeys(idToLicensingRole, systemUserIds, LicensingRoleType.UNLICENSED);
    }

    /**
     * Gets a user's subscription role for the given systemUserId.
     */
    LicensingRoleType getLicensingRole(IAuthenticatedUser authUser, SystemUserId systemUserId) {
        // Derives one required licensing role from the full set of site roles returned for the
        // system user.
        return LicensingModel.getRequiredLicensingRole(m_userService.getSiteRolesForSystemUser(authUser, systemUserId));
    }

    /**
     * Looks up the system admin site role through the site role service, then maps it to the
     * licensing role it requires.
     */
    private LicensingRoleType getSystemAdminLicenseRole(IAuthenticatedUser authUser) {
        final SiteRole siteRole = m_siteRoleService.getSystemAdminSiteRole(authUser);
        return LicensingModel.getRequiredLicensingRole(siteRole);
    }

    /**
     * @deprecated use {@link LicensingModel#getRequiredLicensingRole(SiteRole)} instead
     */
    @Deprecated
    public static LicensingRoleType getRequiredLicensingRole(SiteRole siteRole) {
        // Static pass-through kept for existing callers; it adds nothing to the LicensingModel
        // lookup.
        return LicensingModel.getRequiredLicensingRole(siteRole);
    }

    /**
     * Instance wrapper around the static LicensingModel lookup, used by the site unlicensing path
     * above.
     */
    public Set<SiteRole> getSiteRolesForLicensingRole(LicensingRoleType licensingRoleType) {
        return LicensingModel.getSiteRolesForLicensingRole(licensingRoleType);
    }


    /**
     * Delegates to the DAO inside a transaction that joins any current one and rolls back on any
     * exception.
     */
    @Instrumented("service.licensingRole.refreshLisensingRoleCount")
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public void refreshLicensingRoleCount() {
        m_licensingRoleDao.refreshLicensingRoleCount();
    }
}
