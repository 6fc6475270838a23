/*
 * Builds, links and updates the server-wide system user records and the per-site user records hung
 * off them. It assigns site roles behind license, site-quota and LUL-group checks, promotes and
 * demotes system admins across sites, looks users up by identity UUID or by name, and stores
 * profile images. Most methods change JPA entities inside the caller's transaction and queue
 * search-index work on a caller-supplied IPendingItemsTracker. They also record audit events and
 * register observer notifications that fire only after commit. The transactional methods join an
 * outer transaction (REQUIRED) by default; the login-attempt reporters declare REQUIRES_NEW, and
 * refreshLicensingRoleCount and setSystemUserImage declare MANDATORY.
 */
package com.elverel.domain.user.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.auditing.events.AuditHistoryEventWrapper;
import com.elverel.core.FeatureFlags;
import com.elverel.core.lock.ILockService;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.content.exceptions.errorcodes.UpdatingProfilePictureErrorCode;
import com.elverel.domain.content.IProject;
import com.elverel.domain.content.IProjectService;
import com.elverel.domain.exceptions.AlreadyExistsException;
import com.elverel.domain.exceptions.FileUploadFailureException;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.ForbiddenOperationSiteAwareException;
import com.elverel.domain.exceptions.InconsistentDataStateException;
import com.elverel.domain.exceptions.InvalidDomainException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.licensing.ILicensingRoleService;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.IPendingSearchUpdate.IndexOperation;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.site.SiteIterable;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.ISiteRoleService;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.SystemUserImpl;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.audit.IUserAuditingService;
import com.elverel.domain.user.audit.IUserAuditingServiceRefactored;
import com.elverel.domain.user.auditevent.UserChangeAuditEventData;
import com.elverel.domain.user.auditevent.UserChangeAuditEventDataBuilder;
import com.elverel.domain.user.auditevent.UserChangeAuditEventHelpers;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.auth.IdentityUtils;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.configuration.ILocalAuthenticationConfiguration;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.IGroupUserDao;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.ISystemUserIdentityDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.dao.IUserImageDao;
import com.elverel.domain.user.dao.IUserPrefsDao;
import com.elverel.domain.user.entity.Domain;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.SystemUserIdentity;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.entity.UserImage;
import com.elverel.domain.user.entity.UserImage.UserImageType;
import com.elverel.domain.user.entity.UserPref;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.EmailAlreadyExistsException;
import com.elverel.domain.user.exceptions.GuestModificationException;
import com.elverel.domain.user.exceptions.InsufficientLicenseException;
import com.elverel.domain.user.exceptions.InsufficientSiteQuotaException;
import com.elverel.domain.user.exceptions.InvalidUserFriendlyNameException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.impl.UserActionParams;
import com.elverel.domain.user.service.observers.UserChangeMetadata;
import com.elverel.domain.user.service.observers.UserChangesObservationSupport;
import com.elverel.domain.user.util.UnmodifiableUser;
import com.elverel.domain.user.util.UserUtils;
import com.elverel.domain.user.validation.password.PasswordValidator;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.repository.RepositoryException;
import com.elverel.model.repository.service.IRepositoryService;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.elverel.sos.IAccess;
import com.elverel.sos.IRegistry;
import com.elverel.utils.UnicodeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.persistence.OptimisticLockException;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Spring bean built through constructor injection. Every field is final and set once in the
 * constructor. Coordination between concurrent requests goes through string-keyed locks in
 * m_lockService and the surrounding database transactions, not through instance state.
 */
@Component
public class InternalUserActions {

    /**
     * Checked in validateUserName with UnicodeUtils.getUnicodeCharacterCount rather than
     * String.length(), so the limit is on the count that utility reports.
     */
    static final int MAX_USERNAME_LENGTH = 255;
    /**
     * Checked in validateFriendlyName the same way as the username limit.
     */
    static final int MAX_DISPLAY_NAME_LENGTH = 255;

    /**
     * validateUserName rejects a username containing any of these characters anywhere, so "a,b"
     * and "a;b" both fail while "a.b" passes this check.
     */
    static final char[] INVALID_USERNAME_CHARS = new char[] {',', ';'};

    /**
     * Source of the "AddSupportUser" feature flag, the saas.* settings used by the support-user
     * guards, and the wgserver.email.unique switch read in validateEmail.
     */
    private final IAppConfig m_app;
    /**
     * Its isLegacyIdentityMatchingDisabled switch makes findSystemUser and findUser match only by
     * identity UUID instead of by name, UPN and external id.
     */
    private final IUserIdentityConfiguration m_userIdentityConfiguration;

    private final ISystemUserDao m_systemUserDao;
    private final IUserDao m_userDao;
    private final ISystemUserIdentityDao m_systemUserIdentityDao;
    private final IGroupDao m_groupDao;
    private final IGroupUserDao m_groupUserDao;
    private final IUserPrefsDao m_userPrefsDao;
    private final IDomainDao m_domainDao;
    private final IProjectService m_projectService;
    private final IUserImageDao m_userImageDao;

    private final IAuthenticationConfigurationService m_authenticationConfigService;
    private final IUserAuditingService m_userAuditingService;
    private final ILicensingRoleService m_licensingRoleService;
    private final ISiteService m_siteService;
    private final ISiteSettingsService m_siteSettingsService;
    private final ISessionService m_sessionService;
    private final IDomainService m_domainService;
    private final IUserService m_userService;
    private final SystemUserPasswordHelper m_systemUserPasswordHelper;
    private final ISystemUserService m_systemUserService;
    private final IAuthorizationService m_authorizationService;
    /**
     * Used in updateSystemUser so that callers cannot change their own system admin status.
     */
    private final UserActionPermissionHelper m_permissionHelper;
    /**
     * Provides blocking string-keyed locks that serialize concurrent creation of the same site
     * user (addUserToSite, addUserToDefaultSite) and of the same user preference row
     * (findOrCreateUserPref).
     */
    private final ILockService m_lockService;
    private final ISiteSAMLConfigurationService m_siteSAMLConfigurationService;
    private final ILocalAuthenticationConfiguration m_localAuthenticationConfiguration;
    private final IFeatureActivationService m_featureActivationService;
    private final IRepositoryService m_repositoryService;
    /**
     * Supplies the "user_image" access in setSystemUserImage; when that lookup returns null,
     * images go to the repository service instead.
     */
    private final IRegistry m_registry;

    private final ISiteRoleService m_siteRoleService;
    /**
     * Deferred notification hub; the notify calls register work that runs after the surrounding
     * transaction commits, so rolled-back changes are never announced.
     */
    private final UserChangesObservationSupport m_observers;

    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final DeleteUserContentHelper m_deleteUserContentHelper;
    private final IUserAuditingServiceRefactored m_refactoredUserAuditingService;
    /**
     * Wraps DAO calls whose results must span every site, such as finding all site users of one
     * system user; the string argument labels the query.
     */
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
    private final UserChangeAuditEventHelpers m_userChangeAuditEventHelpers;

    /**
     * Built in the constructor from the local authentication configuration rather than injected,
     * and consulted by updateSystemUserPassword.
     */
    private final PasswordValidator m_passwordValidator;

    private final Logger m_logger = LoggerFactory.getLogger(InternalUserActions.class);

    /**
     * Receives every collaborator from Spring; only the observer support is injected lazily.
     */
    @Autowired
    public InternalUserActions(
            ISystemUserDao systemUserDao,
            IUserDao userDao,
            ISystemUserIdentityDao systemUserIdentityDao,
            IGroupDao groupDao,
            IGroupUserDao groupUserDao,
            IUserPrefsDao userPrefDao,
            IProjectService projectService,
            IAuthenticationConfigurationService authenticationConfigService,
            IUserAuditingService userAuditingService,
            ILicensingRoleService licensingRoleService,
            ISiteService siteService,
            ISiteSettingsService siteSettingsService,
            ISessionService sessionService,
            IDomainService domainService,
            IUserService userService,
            SystemUserPasswordHelper systemUserPasswordHelper,
            ISystemUserService systemUserService,
            IAuthorizationService authorizationService,
            UserActionPermissionHelper permissionHelper,
            ILockService lockService,
            ISiteSAMLConfigurationService siteSAMLConfigurationService,
            IDomainDao domainDao,
            IUserImageDao userImageDao,
            IRepositoryService repositoryService,
            IRegistry registry,
            IAppConfig app,
            IUserIdentityConfiguration userIdentityConfiguration,
            ISiteRoleService siteRoleService,
            @Lazy UserChangesObservationSupport observers,
            ILocalAuthenticationConfiguration localAuthConfig,
            IFeatureActivationService featureActivationService,
            IPendingItemsTrackerFactory trackerFactory,
            DeleteUserContentHelper deleteUserContentHelper,
            IUserAuditingServiceRefactored refactoredUserAuditingService,
            ICrossSiteQueryHandler crossSiteQueryHandler,
            UserChangeAuditEventHelpers userChangeAuditEventHelpers)
    {
        m_systemUserDao = systemUserDao;
        m_userDao = userDao;
        m_systemUserIdentityDao = systemUserIdentityDao;
        m_groupDao = groupDao;
        m_groupUserDao = groupUserDao;
        m_userPrefsDao = userPrefDao;
        m_domainDao = domainDao;
        m_userImageDao = userImageDao;
        m_repositoryService = repositoryService;
        m_registry = registry;
        m_projectService = projectService;
        m_authenticationConfigService = authenticationConfigService;
        m_userAuditingService = userAuditingService;
        m_licensingRoleService = licensingRoleService;
        m_siteService = siteService;
        m_siteSettingsService = siteSettingsService;
        m_sessionService = sessionService;
        m_domainService = domainService;
        m_userService = userService;
        m_systemUserPasswordHelper = systemUserPasswordHelper;
        m_systemUserService = systemUserService;
        m_authorizationService = authorizationService;
        m_permissionHelper = permissionHelper;
        m_lockService = lockService;
        m_siteSAMLConfigurationService = siteSAMLConfigurationService;
        m_localAuthenticationConfiguration = localAuthConfig;
        m_featureActivationService = featureActivationService;
        m_siteRoleService = siteRoleService;
        // Marked @Lazy in the parameter list, so Spring injects a proxy that resolves the real
        // bean on first use rather than at construction.
        m_observers = observers;
        m_app = app;
        m_userIdentityConfiguration = userIdentityConfiguration;
        m_deleteUserContentHelper = deleteUserContentHelper;
        // The only field not copied straight from a parameter: the validator is derived from
        // localAuthConfig here.
        m_passwordValidator = PasswordValidator.createFromConfig(localAuthConfig);

        m_trackerFactory = trackerFactory;
        m_refactoredUserAuditingService = refactoredUserAuditingService;
        m_crossSiteQueryHandler = crossSiteQueryHandler;
        m_userChangeAuditEventHelpers = userChangeAuditEventHelpers;
    }

    // User Creators

    User createSiteUserUnlicensed(IPendingItemsTracker tracker, IAuthenticatedUser authUser, int siteId, SystemUser sysUser) {
        ISite site = m_siteService.getSite(authUser, siteId);
        User newUser = createSiteUserUnlicensed(tracker, site, sysUser);
        return newUser;
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    User createSiteUserNoLicenseRequired(IPendingItemsTracker tracker, ISite site, SystemUser sysUser, SiteRole siteRole) {
        final User siteUser = createSiteUserNoLicenseRequiredNoIndex(site, sysUser, siteRole);

        // Index new site user in search
        final Group allUsersGroup = m_groupDao.getAllUsersGroup(site.getId());

        // Don't update user count for _system user
        if (!(sysUser.isLocalUser() && sysUser.getName().compareTo("_system") == 0)) {
            tracker.scheduleForIndexing(SearchIndexEntityType.GROUP, IndexOperation.UPDATE_GROUP_USER_COUNT, allUsersGroup.getId());
        }

        tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IndexOperation.UPDATE, sysUser.getSystemUserId().getSearchId());
        tracker.scheduleForIndexing(SearchIndexEntityType.USER, IndexOperation.UPDATE, siteUser.getId());

        return siteUser;
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    User createSiteUserNoLicenseRequiredNoIndex(ISite site, SystemUser sysUser, SiteRole siteRole) {

        Preconditions.checkArgument(siteRole == SiteRole.UNLICENSED || siteRole == SiteRole.GUEST,
                "site role must be None or Guest");
        final User siteUser = new User();
        siteUser.setSystemUser(sysUser);
        siteUser.setSiteId(site.getId());
        siteUser.setLuid(UUID.randomUUID());
        siteUser.setExtractsRequired(true);
        siteUser.setSystemAdminAuto(false);
        siteUser.setSiteRole(siteRole);

        // Fetched before persisting the user; its id is used for the membership row below.
        final Group allUsersGroup = m_groupDao.getAllUsersGroup(site.getId());

        // Persist the new site user
        m_userDao.persist(siteUser);

        // Don't add the _system user to the all users group
        if (!(sysUser.isLocalUser() && sysUser.getName().compareTo("_system") == 0)) {
            m_groupUserDao.addUserToGroup(site.getId(), siteUser.getId(), allUsersGroup.getId());
        }

        m_logger.info(String.format("User '%s' has been added to site '%s' with site role '%s'",
                sysUser.getName(), site.getName(), siteRole));

        return siteUser;
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    User createSiteUserUnlicensed(IPendingItemsTracker tracker, ISite site, SystemUser sysUser) {
        return createSiteUserNoLicenseRequired(tracker, site, sysUser, SiteRole.UNLICENSED);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    User createSiteUserForGuest(IPendingItemsTracker tracker, IAuthenticatedUser authUser, ISite site, boolean needsIndex) {
        User guestUser = m_userDao.getGuestUser(site.getId());
        if (guestUser != null) {
            m_logger.info("Guest user already exists on the site " + site.getName()
                    + " with id " + guestUser.getId());
            return guestUser;
        }

        final SystemUser guestSysUser = m_systemUserDao.getGuestUser();
        if (needsIndex) {
            guestUser = createSiteUserNoLicenseRequired(tracker, site, guestSysUser, SiteRole.GUEST);

            m_logger.debug("Guest user with id " + guestUser.getId() + " was added and indexed for site " + site.getName());
        } else {
            guestUser = createSiteUserNoLicenseRequiredNoIndex(site, guestSysUser, SiteRole.GUEST);

            m_logger.debug("Guest user with id " + guestUser.getId() + " was added and not indexed to site " + site.getName());
        }
        // Notification and audit happen only for a newly created guest, never for the early-return
        // case above.
        IUser createdUser = UserImpl.getIUser(guestUser);
        m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.created().setActor(authUser).setNewUserState(createdUser));
        m_userAuditingService.auditCreateSiteUser(authUser.getUserId(), UserImpl.getIUser(guestUser));

        return guestUser;
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    User createHiddenSiteUserForSystemAdmin(IAuthenticatedUser authUser, ISite site, SystemUser sysUser) {

        final User siteUser = new User();
        siteUser.setSystemUser(sysUser);
        siteUser.setSiteId(site.getId());
        siteUser.setLuid(UUID.randomUUID());
        siteUser.setExtractsRequired(true);
        siteUser.setSystemAdminAuto(true);
        siteUser.setSiteRole(m_siteRoleService.getSystemAdminSiteRole(authUser));

        m_userDao.persist(siteUser);

        return siteUser;
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    User addUserToSite(IPendingItemsTracker tracker,
                               IAuthenticatedUser authUser,
                               ISite site,
                               SystemUser systemUserEntity,
                               SiteRole siteRole,
                               SiteUserAuthSetting authSetting,
                               EnumSet<UserActionResultCode> actionResults)
    {
        User siteUserEntity = null;
        // lock on necessary objects to handle concurrent add users in the same site
        m_lockService.lockOnStringsWithBlocking("SiteUser" + site.getId() + systemUserEntity.getSystemUserId());

        // For admins an existing site user, hidden or not, is kept and only ensureSiteMembership
        // is called; a missing one is created unlicensed and then given the admin role directly,
        // bypassing license checks.
        if (systemUserEntity.isSystemAdmin()) {
            siteUserEntity = m_userDao.findBySiteId(site.getId(), systemUserEntity.getSystemUserId());
            if (siteUserEntity == null) {
                siteUserEntity = createSiteUserUnlicensed(tracker, site, systemUserEntity);
                actionResults.add(UserActionResultCode.SITE_USER_CREATED);

                setUserSiteRoleNoLicenseCheck(siteUserEntity, m_siteRoleService.getSystemAdminSiteRole(authUser));
            } else {

                m_userService.ensureSiteMembership(systemUserEntity.getSystemUserId(), site.getId());
            }
        } else {
            // Non-admins that already have a site user on this site are rejected with
            // AlreadyExistsException instead of being updated.
            siteUserEntity = m_userDao.findBySiteId(site.getId(), systemUserEntity.getSystemUserId());
            if (siteUserEntity != null) {
                throw new AlreadyExistsException(UserErrorCode.USER_ALREADY_EXISTS,  "User " + systemUserEntity.getQualifiedName() + " already memeber of site " + site.getName());
            }
            siteUserEntity = createSiteUserUnlicensed(tracker, site, systemUserEntity);
            actionResults.add(UserActionResultCode.SITE_USER_CREATED);

            // A null or UNLICENSED siteRole leaves the new user unlicensed. Any other role goes
            // through the full role checks with reason USER_CREATED, which makes the audit event a
            // user-create event instead of a role change.
            if (siteRole != null && siteRole != SiteRole.UNLICENSED) {
                UserActionResultCode roleChangeResult = tryUpdateUserSiteRole(
                        tracker,
                        authUser,
                        siteUserEntity,
                        siteRole,
                        SiteRoleChangeReason.USER_CREATED);

                // NO_CHANGE is filtered out so that actionResults holds only real outcomes, for
                // example SITE_USER_CREATED plus SITE_ROLE_ASSIGNED, or SITE_USER_CREATED plus
                // SITE_ROLE_NOT_CHANGED_INSUFFICIENT_LICENSES.
                if (roleChangeResult != UserActionResultCode.NO_CHANGE) {
                    actionResults.add(roleChangeResult);
                }
            }
        }
        // Audited and announced after the role step, so both record the role the user ended up
        // with. The observer payload is a read-only snapshot carrying the auth setting and site
        // LUID.
        m_userAuditingService.auditCreateSiteUser(authUser.getUserId(), UserImpl.getIUser(siteUserEntity));

        m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.created()
                .setActor(authUser)
                .setNewUserState(getUnmodifiableUser(siteUserEntity))
                .setAuthSetting(authSetting)
                .setSiteLuid(site.getLuid()));

        return siteUserEntity;
    }

    /**
     * Gives every system user without a site membership a site user on the default site. It uses
     * keyset paging by system user id, 1000 per page, and advances startIndex to the last id seen.
     * The loop repeats while a page comes back full. For example, 2500 matching users take pages
     * of 1000, 1000 and 500; exactly 1000 takes one more query that returns nothing.
     */
    void ensureDefaultSiteMembershipForAllSystemUsers(IPendingItemsTracker tracker, IAuthenticatedUser authUser) {
        ISite site = m_siteService.getDefaultSite();

        boolean guestUserAllowed = m_siteSettingsService.isGuestEnabledOnSite(site.getId());
        // The default site's guest setting is passed to getHiddenUserIds, so which ids are left
        // out of the paging depends on whether guest access is enabled there.
        List<SystemUserId> hiddenUserIds = m_systemUserDao.getHiddenUserIds(guestUserAllowed);

        SystemUserId startIndex = SystemUserId.ZERO;
        final int maxItems = 1000;
        List<SystemUser> systemUsers;
        do {
            systemUsers = m_systemUserDao.findAllWithoutSiteMembership(startIndex, maxItems, hiddenUserIds);
            for (SystemUser systemUser : systemUsers) {
                startIndex = systemUser.getSystemUserId();
                addUserToDefaultSite(tracker, authUser, site, systemUser);
            }
        } while( systemUsers.size() >= maxItems);
    }

    /**
     * Same keyset paging as above, 1000 admins per page, but each match gets a hidden admin site
     * user on the default site instead of a regular membership.
     */
    void ensureSystemAdminsHaveSiteMembership(IAuthenticatedUser authUser) {
        ISite defaultSite = m_siteService.getDefaultSite();
        SystemUserId startIndex = SystemUserId.ZERO;
        final int maxItems = 1000;
        List<SystemUser> systemUsers;
        do {
            systemUsers = m_systemUserDao.findAllSystemAdminsWithoutSiteMembership(startIndex, maxItems);
            for (SystemUser systemUser : systemUsers) {
                startIndex = systemUser.getSystemUserId();
                createHiddenSiteUserForSystemAdmin(authUser, defaultSite, systemUser);
            }
        } while(systemUsers.size() >= maxItems);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    void addUserToDefaultSite(IPendingItemsTracker tracker, IAuthenticatedUser authUser, ISite site, SystemUser systemUserEntity) {
        User siteUserEntity = null;

        // lock on necessary objects to handle concurrent add users in the same site
        m_lockService.lockOnStringsWithBlocking("SiteUser" + site.getId() + systemUserEntity.getSystemUserId());

        if (systemUserEntity.isSystemAdmin()) {
            siteUserEntity = m_userDao.findBySiteId(site.getId(), systemUserEntity.getSystemUserId());
            if (siteUserEntity == null) {
                siteUserEntity = createSiteUserUnlicensed(tracker, site, systemUserEntity);
                setUserSiteRoleNoLicenseCheck(siteUserEntity, m_siteRoleService.getSystemAdminSiteRole(authUser));
            } else {
                m_userService.ensureSiteMembership(systemUserEntity.getSystemUserId(), site.getId());
            }
        } else {
            siteUserEntity = createSiteUserUnlicensed(tracker, site, systemUserEntity);
        }

        // Only add a user creation audit event
        m_userAuditingService.auditCreateSiteUser(authUser.getUserId(), UserImpl.getIUser(siteUserEntity));
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    User addUserToSite(IPendingItemsTracker tracker,
                       IAuthenticatedUser authUser,
                       SystemUser systemUserEntity,
                       SiteRole siteRole,
                       SiteUserAuthSetting authSetting,
                       EnumSet<UserActionResultCode> actionResults)
    {
        ISite site = m_siteService.getSite(authUser);
        return addUserToSite(tracker, authUser, site, systemUserEntity, siteRole, authSetting, actionResults);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    User addUserToSite(IPendingItemsTracker tracker,
                       IAuthenticatedUser authUser,
                       int siteId,
                       SystemUser systemUserEntity,
                       SiteRole siteRole,
                       EnumSet<UserActionResultCode> actionResults)
    {
        ISite site = m_siteService.getSite(authUser, siteId);
        return addUserToSite(tracker, authUser, site, systemUserEntity, siteRole, null, actionResults);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    void hideSystemAdminUser(IPendingItemsTracker pendingItemsTracker, User user) {
        m_groupUserDao.deleteByUser(user.getId());
        user.setSystemAdminAuto(true);
        pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.USER, IndexOperation.DELETE, user.getId());
    }

    /**
     * Validation runs first, so an empty, null or overlong name throws
     * InvalidUserFriendlyNameException before the entity is touched. Indexing is skipped while the
     * system user has no id yet, as for a new user inside createSystemUserInternal before it is
     * persisted.
     */
    void setSystemUserFriendlyName(IPendingItemsTracker tracker, SystemUser targetSystemUser, String friendlyName) {
        validateFriendlyName(friendlyName);

        targetSystemUser.setFriendlyName(friendlyName);
        m_logger.debug("Friendly name updated to " + friendlyName + " for user " + targetSystemUser.getQualifiedName());

        if (targetSystemUser.getSystemUserId() != null) {
            tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IndexOperation.UPDATE_CHILDREN, targetSystemUser.getSystemUserId().getSearchId());
        }
    }

    void setSystemUserEmail(IPendingItemsTracker tracker, SystemUser targetSystemUser, String email) {
        String oldEmail = targetSystemUser.getEmail();
        if (email != null && !email.isEmpty()) {
            String domainName = null;
            // The domain must already be set, because the email uniqueness check in validateEmail
            // is scoped to the domain name.
            domainName = targetSystemUser.getDomain().getName();
            try {
                validateEmail(email, domainName);
            } catch (AddressException e) {
                // With external auth an invalid email is rejected
                if (m_authenticationConfigService.isExternalAuth()) {
                    throw new InvalidParameterException(UserErrorCode.USER_INVALID_EMAIL_ADDRESS, "A valid email is required.");
                } else {
                    // Otherwise an invalid email is logged and set to blank
                    m_logger.warn(String.format("The email '%s' for user: '%s' is invalid and will be set to blank", email, targetSystemUser.getName()));
                    email = "";
                }
            }
            targetSystemUser.setEmail(email.toLowerCase());

            // With external auth the email is also used as the user name
            if (m_authenticationConfigService.isExternalAuth()) {
                targetSystemUser.setName(email);
            }
        } else {
            targetSystemUser.setEmail(null);
        }

        // The logged new value is the one after the invalid-address handling, so it can be the
        // empty string.
        m_logger.debug("Email updated to '{}' (old email: '{}') for user '{}'", email, oldEmail,
                targetSystemUser.getQualifiedName());

        // As with the friendly name, there is no search id to reindex until the system user has
        // been persisted.
        if (targetSystemUser.getSystemUserId() != null) {
            tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IndexOperation.UPDATE_CHILDREN, targetSystemUser.getSystemUserId().getSearchId());
        }
    }

    /**
     * Compares the given data with the system user and updates email, display name, password and
     * system admin status where they differ.
     */
    void updateSystemUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, UserActionParams updateUsersData, SystemUser systemUser,
            EnumSet<UserActionResultCode> actionResults)
    {
        if (!updateUsersData.shouldUpdateSystemUser()) {
            return;
        }

        String email = updateUsersData.getEmail();
        String displayName = updateUsersData.getDisplayName();
        String password = updateUsersData.getPassword();
        List<IUser> oldUsers = getUnmodifiableUsers(systemUser);

        // The email comparison ignores case, so "Bob@x" to "bob@x" is treated as no change and
        // neither audited nor reported.
        if (email != null && !email.equalsIgnoreCase(systemUser.getEmail())) {
            setSystemUserEmail(tracker, systemUser, email);
            // The site SAML configuration is updated with the same address as the system user
            // record.
            m_siteSAMLConfigurationService.setUserEmail(authUser, systemUser.getSystemUserId(), email);
            m_userAuditingService.auditUpdateSystemUserEmail(authUser.getUserId(), SystemUserImpl.getISystemUser(systemUser));
            actionResults.add(UserActionResultCode.USER_EMAIL_UPDATED);
        }
        if (displayName != null && ObjectUtils.notEqual(displayName, systemUser.getFriendlyName())) {
            setSystemUserFriendlyName(tracker, systemUser, displayName);
            m_userAuditingService.auditUpdateSystemUserFriendlyName(authUser.getUserId(), SystemUserImpl.getISystemUser(systemUser));
            actionResults.add(UserActionResultCode.USER_DISPLAY_NAME_UPDATED);
        }
        // Blank passwords are ignored entirely; the audit event and result code appear only when
        // updateSystemUserPassword reports that the stored password changed.
        if (!StringUtils.isBlank(password)) {
            boolean changed = updateSystemUserPassword(systemUser, password);
            if (changed) {
                m_userAuditingService.auditUpdateSystemUserPassword(authUser.getUserId(), SystemUserImpl.getISystemUser(systemUser));
                actionResults.add(UserActionResultCode.USER_PASSWORD_UPDATED);
            }
        }
        if (updateUsersData.isSystemAdmin() != null) {
            // The self check runs whenever an admin flag is supplied, before it is compared with
            // the current state.
            m_permissionHelper.verifyTargetUserIsNotSelf(authUser, systemUser);
            if (updateUsersData.isSystemAdmin()) {
                if (promoteUserToSystemAdmin(tracker, authUser, systemUser) != UserActionResultCode.NO_CHANGE) {
                    actionResults.add(UserActionResultCode.ADMIN_STATUS_GIVEN);
                }
            } else if (systemUser.isSystemAdmin()) {
                demoteUserFromSystemAdmin(tracker, authUser, systemUser);
                actionResults.add(UserActionResultCode.ADMIN_STATUS_REMOVED);
            }
        }

        List<IUser> newUsers = getUnmodifiableUsers(systemUser);
        bulkNotify(UserChangeMetadata.updated().setActor(authUser).setSiteLuid(authUser.getSiteLuid()), oldUsers, newUsers);
    }

    /**
     * Defers the bulk observer call until the surrounding transaction commits. Spring's
     * registerSynchronization throws IllegalStateException when no transaction synchronization is
     * active, so callers must run inside a transaction.
     */
    private void bulkNotify(UserChangeMetadata changeMetadata, Collection<IUser> oldUsers, Collection<IUser> newUsers) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                m_observers.bulkNotify(changeMetadata, oldUsers, newUsers);
            }
        });
    }

    /**
     * Writes the role straight through the DAO with no license, quota, LUL or session handling, no
     * audit and no indexing; used for system admin roles and for bootstrap roles.
     */
    void setUserSiteRoleNoLicenseCheck(User targetUser, SiteRole siteRole) {
        m_userDao.setSiteRole(targetUser, siteRole);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    void setUsersSiteRolesNoLicenseChecksWithIndexing(IPendingItemsTracker tracker, List<User> users, IAuthenticatedUser authUser, SiteRole siteRole) {
        if (!authUser.isSystemAdmin()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "Only a system admin can change multiple users site roles.");
        }

        for (User user : users) {
            if (user.getSiteRole() != siteRole) {
                m_userDao.setSiteRole(user, siteRole);
                tracker.scheduleForIndexing(SearchIndexEntityType.USER, IndexOperation.UPDATE, user.getId());
            }
        }
    }

    /**
     * Always leaves the flag set; the return value is true only when this call turned it on, for
     * example false to true returns true and true to true returns false.
     */
    boolean forcePasswordUpdate(SystemUser systemUser) {
        boolean isPasswordResetAlreadyEnforced = systemUser.getForcePasswordUpdate();
        systemUser.setForcePasswordUpdate(true);

        // Return 'true' if the password reset was just enabled by this action
        return !isPasswordResetAlreadyEnforced;
    }

    /**
     * @return If the value changed.
     */
    boolean resetLoginRateLimiting(SystemUser systemUser) {
        boolean isAccountAlreadyReset = systemUser.getLastFailedLogin() == null
                && (systemUser.getFailedLoginAttempts() == null || systemUser.getFailedLoginAttempts() == 0);

        // reset failed login count
        systemUser.setLastFailedLogin(null);
        systemUser.setFailedLoginAttempts(0);

        return !isAccountAlreadyReset;
    }

    // Runs in its own transaction so the change is committed independently
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    void reportSuccessfulPasswordAttempt(SystemUser systemUser) {
        resetLoginRateLimiting(systemUser);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    void reportFailedPasswordAttempt(SystemUser systemUser) {
        m_systemUserService.reportFailedPasswordAttempt(systemUser.getSystemUserId());
    }

    /**
     * Strict form of tryUpdateUserSiteRole: the two capacity warning codes become
     * InsufficientLicenseException or InsufficientSiteQuotaException. The user's state is
     * snapshotted before the attempt. Any other result, including NO_CHANGE, is logged and
     * announced to observers after commit with old and new states.
     */
    UserActionResultCode setUserSiteRole(
            IPendingItemsTracker tracker,
            IAuthenticatedUser authenticatedActor,
            User targetUser,
            SiteRole siteRole,
            SiteRoleChangeReason siteRoleChangeReason
    )
    {
        IUser oldUser = getUnmodifiableUser(targetUser);
        UserActionResultCode roleChangeResult = tryUpdateUserSiteRole(tracker, authenticatedActor, targetUser, siteRole, siteRoleChangeReason);

        if (roleChangeResult == UserActionResultCode.SITE_ROLE_NOT_CHANGED_INSUFFICIENT_LICENSES) {
            // Insufficient licenses are reported as an exception
            throw new InsufficientLicenseException(UserErrorCode.USER_INSUFFICIENT_LICENSES,
                    "There is not enough license for role " + siteRole.name() + " for user " + targetUser.getId());
        }

        if (roleChangeResult == UserActionResultCode.SITE_ROLE_NOT_CHANGED_SITE_USER_QUOTA) {
            // Insufficient site user quota is reported as an exception
            throw new InsufficientSiteQuotaException(UserErrorCode.USER_INSUFFICIENT_SITE_QUOTA,
                "Cannot change user " + targetUser.getId() + " to role " + siteRole.name()
                + " because site quota is full for site id" + targetUser.getSiteId());
        }

        // The guard avoids building the message and loading the system user's name when info
        // logging is off.
        if (m_logger.isInfoEnabled()) {
            String userName = targetUser.getSystemUser().getName();
            m_logger.info("User '" + userName + "' has been given role '" + siteRole.name()
                        + "' on site id '" + targetUser.getSiteId() + "'");
        }

        // The site is loaded by id without the authenticated user, only to get its LUID for the
        // notification.
        String siteLuid = m_siteService.getSite(targetUser.getSiteId()).getLuid();
        m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.updated()
                .setActor(authenticatedActor)
                .setOldUserState(oldUser)
                .setNewUserState(getUnmodifiableUser(targetUser))
                .setSiteLuid(siteLuid));

        return roleChangeResult;
    }

    /**
     * Both the "AddSupportUser" feature flag and the saas.enabled setting must be on; either one
     * off disables support-user assignment.
     */
    public boolean isAddSupportUserEnabled() {
        return FeatureFlags.isFeatureFlagSet(m_app, "AddSupportUser")
                && m_app.getBool("saas.enabled");
    }

    @Instrumented("service.user.tryUpdateUserSiteRole")
    UserActionResultCode tryUpdateUserSiteRole(
            IPendingItemsTracker tracker,
            IAuthenticatedUser authUser,
            User targetUser,
            SiteRole siteRole,
            SiteRoleChangeReason siteRoleChangeReason
    ) {
        // The audit event type comes from the reason: USER_CREATED records a user-create event
        // carrying the role, anything else records a site-role-change event.
        UserChangeAuditEventDataBuilder auditEventDataBuilder = new UserChangeAuditEventDataBuilder(
                siteRoleChangeReason.equals(SiteRoleChangeReason.USER_CREATED) ?
                        UserChangeAuditEventData.UserAuditEventType.USER_CREATE_EVENT :
                        UserChangeAuditEventData.UserAuditEventType.USER_SITE_ROLE_CHANGE_EVENT);
        auditEventDataBuilder.withSiteRole(siteRole.getStrIdentifier());
        auditEventDataBuilder.withUserId(targetUser.getId());
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authUser, auditEventDataBuilder, m_userChangeAuditEventHelpers);
        return wrapper.audit(() -> {
            // System admin roles are not changed here; within this class they are set through
            // setUserSiteRoleNoLicenseCheck and setUsersSiteRolesNoLicenseChecksWithIndexing
            // instead.
            if (targetUser.isSystemAdmin()) {
                throw new ForbiddenOperationException(UserErrorCode.USER_NOT_SUPPORTED_ADMIN_OPERATION, "Site role of system admin cannot be changed.");
            }

            if (siteRole.isGuest()) {
                throw new GuestModificationException(UserErrorCode.USER_NOT_SUPPORTED_GUEST_OPERATION, "Cannot assign 'guest' role to user " + targetUser.getId());
            }
            // A user who currently has the support role cannot be moved to any role, including
            // support again.
            if (targetUser.getSiteRole().isSupport()) {
                throw new ForbiddenOperationException(UserErrorCode.CANNOT_SWITCH_USER_FROM_SUPPORT_USER, "Cannot change role of 'support user' " + targetUser.getId());
            }
            // The site is read through the authenticated user; it is needed for the support-access
            // flag and for the LUL group lookup.
            ISite site = m_siteService.getSite(authUser, targetUser.getSiteId());
            if (siteRole.isSupport()) {
                verifySupportUserAttributes(targetUser, site);
            }

            // If insufficient licenses, then don't change and return a warning
            if (!hasSufficientLicensingCapacity(authUser, targetUser, siteRole)) {
                return UserActionResultCode.SITE_ROLE_NOT_CHANGED_INSUFFICIENT_LICENSES;
            }

            // Check site quota unless tiered site capacities are enabled
            if (!m_siteService.isTieredSiteCapacitiesEnabled(targetUser.getSiteId()) &&
                    !hasSufficientSiteQuota(authUser, targetUser, siteRole)) {
                return UserActionResultCode.SITE_ROLE_NOT_CHANGED_SITE_USER_QUOTA;
            }

            boolean updated = false;
            // Reaching here with the same role means every check passed but nothing is written,
            // and the result is NO_CHANGE.
            if (targetUser.getSiteRole() != siteRole) {
                // don't allow configuring site role lower than minimum site role for LUL groups
                SiteRole lulGroupMinSiteRole = m_groupUserDao.getUserSiteRoleFromLicenseUponLoginGroups(site.getId(), targetUser.getId());
                boolean isLULEnabled = m_featureActivationService.isFeatureActive("LicenseUponLogin");
                // The change is blocked only when the LUL minimum and the current role both
                // outrank the requested role, which makes it a downgrade to below the minimum. A
                // user currently below the minimum can still be raised to a role that is also
                // below it, because the current role does not outrank the request.
                boolean isUserNewSiteRoleLowerThanLulGroupRole =
                        isNewSiteRoleLowerThanLulGroupRoleAndLowerThanCurrentRole(targetUser, siteRole, lulGroupMinSiteRole, isLULEnabled);
                if (isUserNewSiteRoleLowerThanLulGroupRole) {
                    m_logger.info(
                            "User {} Site role {} was not updated to {} because user belongs to" +
                            "license upon login group(s) requiring at least {} site role",
                            targetUser.getId(),
                            targetUser.getSiteRole().getStrIdentifier(),
                            siteRole.getStrIdentifier(),
                            lulGroupMinSiteRole.getStrIdentifier()
                    );
                    throw new ForbiddenOperationSiteAwareException(
                            UserErrorCode.USER_CANNOT_HAVE_SITE_ROLE_LOWER_THAN_HIGHEST_MINIMUM_LUL_GROUP_ROLE,
                            String.format(
                                    "Site role of user that belongs to license upon login must be at least %s," +
                                            "User role was not updated to: %s",
                                    lulGroupMinSiteRole.getStrIdentifier(),
                                    siteRole.getStrIdentifier()),
                            targetUser.getSiteId());
                }
                // Users becoming unlicensed lose their sessions
                if (siteRole.isUnlicensed()) {
                    m_sessionService.deleteAllSessionsForUser(authUser, targetUser.getId());
                }
                m_userDao.setSiteRole(targetUser, siteRole);
                updated = true;
                // Role changes during user creation are skipped here because the create audit
                // event already carries the role.
                if (siteRoleChangeReason != SiteRoleChangeReason.USER_CREATED) {
                    // User creation of site role already logged in creation audit
                    m_refactoredUserAuditingService.auditUpdateUserSiteRole(authUser, UserImpl.getIUser(targetUser), siteRoleChangeReason);
                }
                m_logger.info("Site role was updated to " + siteRole + " for user " + targetUser.getSystemUser().getName()
                            + " in domain " + targetUser.getSystemUser().getDomain().getName());
                // Both the site user and its system user are reindexed, since each search entry
                // carries role data.
                tracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, targetUser.getId());
                tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IPendingSearchUpdate.IndexOperation.UPDATE, targetUser.getSystemUser().getSystemUserId().getSearchId());
            }

            return updated ? UserActionResultCode.SITE_ROLE_ASSIGNED : UserActionResultCode.NO_CHANGE;
        });
    }

    /**
     * True only when the feature "LicenseUponLogin" is active, a minimum exists (null skips the
     * check), the minimum outranks the requested role, and the current role outranks it too. All
     * four must hold.
     */
    private boolean isNewSiteRoleLowerThanLulGroupRoleAndLowerThanCurrentRole(
            User targetUser,
            SiteRole siteRole,
            SiteRole lulGroupMinSiteRole,
            boolean isLULEnabled) {

        return isLULEnabled&&
                lulGroupMinSiteRole != null &&
                lulGroupMinSiteRole.compareLicensingRank(siteRole) > 0 &&
                targetUser.getSiteRole().compareLicensingRank(siteRole) > 0;

    }

    /**
     * Three guards for assigning the support role. The feature and the site's support access must
     * be enabled. If saas.supportUserRequiredSuffix is non-empty, the user's email must end with
     * it. If saas.supportUserRequiredDomain is non-empty, the domain name must match it exactly,
     * case included. An empty setting disables that requirement.
     */
    private void verifySupportUserAttributes(User targetUser, ISite site) {
        // Support user guards
        // Requires the feature flag, SaaS and support access on the site to be enabled
        if (!isAddSupportUserEnabled() || !site.isSupportAccessEnabled()) {
            throw new ForbiddenOperationException(UserErrorCode.CANNOT_SWITCH_USER_TO_SUPPORT_USER, "Cannot assign 'support user' role to user " + targetUser.getId());
        }

        // Requires correct suffix if configured
        if (!m_app.getString("saas.supportUserRequiredSuffix").isEmpty() && !targetUser.getEmail().endsWith(m_app.getString("saas.supportUserRequiredSuffix"))) {
            m_logger.debug("Cannot add support user " + targetUser.getEmail() + " because it does not have suffix " + m_app.getString("saas.supportUserRequiredSuffix"));
            throw new ForbiddenOperationException(UserErrorCode.CANNOT_SWITCH_USER_TO_SUPPORT_USER,"Cannot assign 'support user' role to user " + targetUser.getId());
        }

        // Requires correct domain if configured
        if (!m_app.getString("saas.supportUserRequiredDomain").isEmpty() && !targetUser.getSystemUser().getDomain().getName().equals(m_app.getString("saas.supportUserRequiredDomain"))) {
            m_logger.debug("Cannot add support user with domain " + targetUser.getSystemUser().getDomain().getName() +
                    " because it does not match required domain " + m_app.getString("saas.supportUserRequiredDomain"));
            throw new ForbiddenOperationException(UserErrorCode.CANNOT_SWITCH_USER_TO_SUPPORT_USER, "Cannot assign 'support user' role to user " + targetUser.getId());
        }
    }

    /**
     * Capacity is asked for only when the role actually changes to a licensed one; same-role and
     * unlicensed targets always pass.
     */
    private boolean hasSufficientLicensingCapacity(
            IAuthenticatedUser authUser,
            User targetUser,
            SiteRole siteRole
    ) {
        if (siteRole != targetUser.getSiteRole() && siteRole.isLicensed() && !m_licensingRoleService.hasCapacityToChangeRole(authUser, targetUser.getId(), siteRole)) {
            m_logger.debug("Due to unavailability of licenses Site role was not updated from "
                    + targetUser.getSiteRole() + " to " + siteRole + " for user "
                    + targetUser.getSystemUser().getQualifiedName());
            return false;
        }
        return true;
    }

    /**
     * Quota is consumed only by moving from an unlicensed role to a licensed one.
     * Licensed-to-licensed changes pass because the user already counts against the site.
     */
    private boolean hasSufficientSiteQuota(
            IAuthenticatedUser authUser,
            User targetUser,
            SiteRole siteRole
    ) {
        // Only perform quota check if the user doesn't already have a previous licensed site role
        if (siteRole != targetUser.getSiteRole() && siteRole.isLicensed() && !targetUser.getSiteRole().isLicensed() && !m_siteService.hasAvailableUserQuota(authUser, targetUser.getSiteId())) {
            m_logger.debug("Due to unavailability of licenses (site quota requirements) " +
                    " Site role was not updated from "
                    + targetUser.getSiteRole() + " to " + siteRole + " for user "
                    + targetUser.getSystemUser().getQualifiedName());
            return false;
        }
        return true;
    }

    /**
     * @return If the value changed.
     */
    boolean updateSystemUserPassword(SystemUser systemUser, String newPassword) {

        if (!m_passwordValidator.isPasswordValid(newPassword)) {
            throw new InvalidParameterException(UserErrorCode.USER_PASSWORD_NOT_RESPECTING_POLICIES, "Password is not respecting policies");
        }

        boolean changed = m_systemUserPasswordHelper.updatePassword(newPassword, systemUser);

        if (m_localAuthenticationConfiguration.isPasswordExpirationFeatureEnabled() && changed) {
            systemUser.setLastPasswordUpdate(new Date());
            systemUser.setForcePasswordUpdate(false);
        }

        return changed;
    }

    // SystemUser Creators

    SystemUser createSystemUserWithDomain(
            IPendingItemsTracker tracker,
            IAuthenticatedUser actor,
            String domainName,
            String username,
            String displayName,
            String email,
            String externalId,
            String decryptedPassword
    ) {
        IDomain domain = m_domainService.findOrCreateDomain(domainName, domainName.split("\\.")[0]);

        return createSystemUserInternal(tracker, actor, username, displayName, email,
                (Domain) domain.getStructuralObject(), decryptedPassword, true, externalId);
    }

    /**
     * Persists a new identity with the given UUID, then adds it to the system user's identity
     * collection and merges the system user, so both sides of the link are stored.
     */
    SystemUserIdentity createSystemUserIdentity(IPendingItemsTracker tracker, IAuthenticatedUser authUser, SystemUser systemUserEntity, UUID identityUuid) {
        SystemUserIdentity sysetmUserIdentity = new SystemUserIdentity();
        sysetmUserIdentity.setId(identityUuid);
        sysetmUserIdentity.setSystemUser(systemUserEntity);

        m_systemUserIdentityDao.persist(sysetmUserIdentity);
        systemUserEntity.getUserIdentities().add(sysetmUserIdentity);
        m_systemUserDao.merge(systemUserEntity);
        return sysetmUserIdentity;
    }

    /**
     * Promotes a system user to admin on every site it belongs to. Checks run in this order:
     * already admin returns NO_CHANGE, no admin license returns
     * ADMIN_STATUS_NOT_SET_INSUFFICIENT_LICENSES, and SSO-authenticated or site-SAML users throw.
     * A user with no site users first gets an unlicensed one on the default site. Every site user
     * is then moved to the admin site role and reindexed.
     */
    UserActionResultCode tryPromoteUserToSystemAdmin(IPendingItemsTracker tracker, IAuthenticatedUser authUser, SystemUser systemUserEntity) {
        if (systemUserEntity.isSystemAdmin()) {
            m_logger.debug("No-op. User " + systemUserEntity.getName() + " is already a system admin.");
            return UserActionResultCode.NO_CHANGE;
        }

        if (!m_licensingRoleService.canAssignSystemAdminLicenseRole(authUser, systemUserEntity.getSystemUserId())) {
            return UserActionResultCode.ADMIN_STATUS_NOT_SET_INSUFFICIENT_LICENSES;
        }

        // The exception to raise is built up front and handed to the SAML service, which applies
        // it when the system user authenticates through a third-party service.
        m_siteSAMLConfigurationService.checkUserNotUsingThirdPartyService(SystemUserImpl.getISystemUser(systemUserEntity),
                new ForbiddenOperationException(UserErrorCode.USER_NOT_SUPPORTED_ADMIN_OPERATION, "Users authenticated by a Single sign-on provider cannot be promoted to system admin.")
                        );

        // When site SAML is enabled, a SAML auth setting on any one of the user's site users
        // blocks the promotion for all sites.
        if (m_authenticationConfigService.isSiteSAMLEnabled()) {
            List<IUser> users = CheckedExceptionHandler.wrapUserVisibilityException(
                    () -> m_userService.findBySystemUser(authUser, systemUserEntity.getSystemUserId()));
            for (IUser user : users) {
                if (SiteUserAuthSetting.SAML.equals(m_siteSAMLConfigurationService.getUserAuthSetting(user.getLuid()))) {
                    throw new PermissionDeniedException(CommonErrorCode.SYSTEM_ADMIN_CANNOT_BE_SITE_SAML_USER, "Target user cannot be System Administrator, since the auth type is configured via a 3rd party IdP.");
                }
            }
        }

        UserActionResultCode resultCode = null;

        // Run as a cross-site query so that site users on every site are returned, not only those
        // on the caller's site.
        List<User> siteUsers = m_crossSiteQueryHandler.makeCrossSiteQuery("Getting users for system admin to ensure a site user exists",
            () -> m_userDao.findUsers(systemUserEntity.getSystemUserId()) );

        // A system user with no site users gets one on the default site, which the loop below then
        // raises to the admin role.
        if (siteUsers.isEmpty()) {
            // If no site user exists, then create one on the default site
            ISite defaultSite = m_siteService.getDefaultSite();
            User siteUserEntity = m_crossSiteQueryHandler.makeCrossSiteQuery("Creating user on default site, for promoting them to system admin later",
                () -> createSiteUserUnlicensed(tracker, defaultSite, systemUserEntity));

            siteUsers.add(siteUserEntity);
        }

        // Promote system user to admin
        systemUserEntity.setAdminLevel(ISystemUser.DB_ADMIN_FULL);
        resultCode = UserActionResultCode.ADMIN_STATUS_GIVEN;

        // Update the site role on all site users
        User originalUser = siteUsers.get(0);
        int siteId = originalUser.getSiteId();
        ISite site = m_siteService.getSite(siteId);
        String siteLuid = site.getLuid();
        for (User targetUser : siteUsers ) {

            // Users already holding the admin role are neither rewritten nor audited, but every
            // site user is still queued for reindexing.
            SiteRole systemAdminSiteRole = m_siteRoleService.getSystemAdminSiteRole(authUser);
            SiteRole currentSiteRole = targetUser.getSiteRole();
            if (systemAdminSiteRole != currentSiteRole) {
                m_crossSiteQueryHandler.makeCrossSiteQuery("Setting site role on different sites, for promoting them to system admin later",
                    () -> {
                        m_userDao.setSiteRole(targetUser, systemAdminSiteRole);
                        return null;
                    });

                m_refactoredUserAuditingService.auditUpdateUserSiteRole(authUser, UserImpl.getIUser(targetUser), SiteRoleChangeReason.UPDATE_USER_ACTION);
            }

            tracker.scheduleForIndexing(SearchIndexEntityType.USER, IndexOperation.UPDATE, targetUser.getId());
        }

        m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.updated()
                .setActionResultCode(resultCode)
                .setActor(authUser)
                .setOldUserState(getUnmodifiableUser(originalUser))
                .setNewUserState(getUnmodifiableUser(siteUsers.get(0)))
                .setSiteLuid(siteLuid));

        tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IndexOperation.UPDATE, systemUserEntity.getSystemUserId().getSearchId());

        m_logger.info("User " + systemUserEntity.getName() + " has been given system administrator role");
        return resultCode;
    }

    /**
     * Strict form of tryPromoteUserToSystemAdmin: the insufficient-license code becomes
     * InsufficientLicenseException, and the other codes pass through.
     */
    UserActionResultCode promoteUserToSystemAdmin(IPendingItemsTracker tracker, IAuthenticatedUser authUser, SystemUser systemUserEntity) {

        UserActionResultCode promotionResult = tryPromoteUserToSystemAdmin(tracker, authUser, systemUserEntity);

        if (promotionResult == UserActionResultCode.ADMIN_STATUS_NOT_SET_INSUFFICIENT_LICENSES) {
            throw new InsufficientLicenseException(UserErrorCode.USER_INSUFFICIENT_LICENSES,
                    "There is not enough license to promote user " + systemUserEntity.getSystemUserId() + " to system admin.");
        }

        return promotionResult;
    }

    /**
     * Demote the System admin to Site User on all sites the user is present.
     */
    UserActionResultCode demoteUserFromSystemAdmin(IPendingItemsTracker pendingItemsTracker,
                                                   IAuthenticatedUser authUser,
                                                   SystemUser systemUserEntity)
    {
        if (!systemUserEntity.isSystemAdmin()) {
            return UserActionResultCode.NO_CHANGE;
        }

        checkAvailableQuotaForSystemAdminDemotion(authUser, systemUserEntity);

        return demoteUserFromSystemAdminImpl(pendingItemsTracker, authUser, systemUserEntity);
    }

    /**
     * Demotion used while deleting a user: it skips the quota check, since the visible site users
     * do not need to keep a seat.
     */
    UserActionResultCode demoteUserFromSystemAdminForDelete(IPendingItemsTracker pendingItemsTracker,
            IAuthenticatedUser authUser,
            SystemUser systemUserEntity)
    {
        if (!systemUserEntity.isSystemAdmin()) {
            return UserActionResultCode.NO_CHANGE;
        }

        return demoteUserFromSystemAdminImpl(pendingItemsTracker, authUser, systemUserEntity);
    }

    /**
     * Clears the admin level and deletes all of the system user's sessions. Content tied to each
     * hidden site user is deleted, then the hidden site users themselves. Observers are told about
     * one visible site user, the last one in iteration order. If there is none, the method logs a
     * warning and returns without notifying.
     */
    private UserActionResultCode demoteUserFromSystemAdminImpl(IPendingItemsTracker pendingItemsTracker,
           IAuthenticatedUser authUser,
           SystemUser systemUserEntity) {

        systemUserEntity.setAdminLevel(ISystemUser.DB_ADMIN_NOT);
        UserActionResultCode resultCode = UserActionResultCode.ADMIN_STATUS_REMOVED;

        m_sessionService.deleteAllSessionsForSystemUser(authUser, systemUserEntity.getSystemUserId());

        User updatedSiteUser = null;
        List<User> users = systemUserEntity.getUsers();
        // Hidden users are handled one by one for their associated entities, while visible users
        // are only tracked; no visible user's role is changed here.
        for (User user: users) {
            if (user.isHidden()) {
                // Hidden users should be deleted when admin is demoted
                m_deleteUserContentHelper.deleteUserAssociatedEntities(user.getId());
            }
            else {
                updatedSiteUser = user;
            }
        }

        // The hidden site-user rows are removed in bulk only after their associated entities were
        // deleted in the loop above.
        m_userDao.deleteHiddenUsersBySystemUserId(systemUserEntity.getSystemUserId());
        pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IndexOperation.UPDATE_CHILDREN, systemUserEntity.getSystemUserId().getSearchId());

        m_logger.info("System administrator role was revoked from user " + systemUserEntity.getName());

        if (updatedSiteUser == null) {
            m_logger.warn("There is a system user here with no visible site users");
            return resultCode;
        }

        Integer siteId = updatedSiteUser.getSiteId();
        ISite site = m_siteService.getSite(authUser,siteId);
        String siteLuid = site.getLuid();
        m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.updated()
                .setActionResultCode(resultCode)
                .setActor(authUser)
                .setNewUserState(getUnmodifiableUser(updatedSiteUser))
                .setSiteLuid(siteLuid));

        return resultCode;
    }

    /**
     * Verifies that all sites of the system admin have quota for the user and throws a client error if any does not.
     */
    void checkAvailableQuotaForSystemAdminDemotion(IAuthenticatedUser authUser, SystemUser systemUserEntity) {
        Preconditions.checkState(systemUserEntity.isSystemAdmin());

        List<Integer> sitesWithInsufficientQuotas = new LinkedList<>();
        List<User> siteUsers = m_crossSiteQueryHandler.makeCrossSiteQuery("Finding all users for system admin",
                () -> m_userDao.findUsers(systemUserEntity.getSystemUserId()) );
        for (User siteUser : siteUsers) {
            if (!siteUser.isHidden()) {
                if (!m_siteService.hasAvailableUserQuota(authUser, siteUser.getSiteId()))   {
                    sitesWithInsufficientQuotas.add(siteUser.getSiteId());
                }
            }
        }

        if (!sitesWithInsufficientQuotas.isEmpty()) {
            String errorMessage = "'" + authUser.getName() + "' could not demote user '" + systemUserEntity.getName() + "' from system admin to site user status"
                    + " because the sites with the following  ids have insufficient site quotas: [" + StringUtils.join(sitesWithInsufficientQuotas, ", ") + "]";
            m_logger.info(errorMessage);
            throw new ForbiddenOperationException(UserErrorCode.USER_INSUFFICIENT_SITE_QUOTA, errorMessage );
        }
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    SystemUser createSystemUserInternal(IPendingItemsTracker tracker,
                                        IAuthenticatedUser authenticatedActor,
                                        String username,
                                        String displayName,
                                        String email,
                                        Domain domain,
                                        String decryptedPassword,
                                        boolean activate,
                                        String externalId) {

        UserChangeAuditEventDataBuilder auditEventDataBuilder = new UserChangeAuditEventDataBuilder(UserChangeAuditEventData.UserAuditEventType.USER_CREATE_EVENT);
        auditEventDataBuilder.withUserName(username);
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authenticatedActor, auditEventDataBuilder, m_userChangeAuditEventHelpers);
        return wrapper.audit(() -> {
            SystemUser systemUserEntity = new SystemUser();
            // Throws AlreadyExistsException when the domain already has this username, before any
            // field is set.
            validateUserName(username, domain.getName());
            systemUserEntity.setName(username);
            systemUserEntity.setDomain(domain);
            if (externalId != null) {
                systemUserEntity.setAuthUserId(externalId);
            }
            setSystemUserFriendlyName(tracker, systemUserEntity, displayName);
            setSystemUserEmail(tracker, systemUserEntity, email);
            systemUserEntity.setAdminLevel(ISystemUser.DB_ADMIN_NOT);

            // activate=false leaves the user unverified with no activation time.
            if (activate) {
                activate(systemUserEntity);
            } else {
                systemUserEntity.setState(ISystemUser.State.unverified);
            }

            // A null password creates the user without one; a non-null password must pass the
            // policy check or creation fails.
            if (decryptedPassword != null) {
                updateSystemUserPassword(systemUserEntity, decryptedPassword);
            }

            m_systemUserDao.persist(systemUserEntity);

            tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IndexOperation.UPDATE, systemUserEntity.getSystemUserId().getSearchId());

            // Only add user creation audit event
            m_userAuditingService.auditCreateSystemUser(authenticatedActor.getUserId(), SystemUserImpl.getISystemUser(systemUserEntity));
            if (m_logger.isInfoEnabled()) {
                m_logger.info("System user " + systemUserEntity.getName() + " has been created");
            }
            return systemUserEntity;
        });
    }

    /**
     * Marks the user active and stamps the activation time with the current clock.
     */
    private void activate(SystemUser systemUserEntity) {
        systemUserEntity.setState(ISystemUser.State.active);
        systemUserEntity.setActivatedAt(new Date());
    }

    /**
     * Creates an active user in the local domain with no password and no external id.
     */
    SystemUser createLocalSystemUserWithoutPassword(IPendingItemsTracker tracker, IAuthenticatedUser authenticatedActor,
                                                    String username, String displayName, String email)
    {
        return createSystemUserInternal(tracker,
                authenticatedActor,
                username,
                displayName,
                email,
                m_domainDao.getLocalDomain(),
                null,
                true,
                null);
    }

    /**
     * Plain id lookup that turns a null result into NotFoundException with SYSTEM_USER_NOT_FOUND.
     */
    SystemUser findSystemUserOrFail(SystemUserId systemUserId) {
        SystemUser systemUserEntity = m_systemUserDao.findById(systemUserId);

        if (systemUserEntity == null) {
            throw new NotFoundException(CommonErrorCode.SYSTEM_USER_NOT_FOUND, "Unable to find system user with id " + systemUserId + ".");
        }

        return systemUserEntity;
    }

    /**
     * Returns null rather than throwing when nothing matches. With legacy matching disabled, only
     * the identity UUID is used. Otherwise lookup tries the SAM account name (or the user name
     * when that is absent) in the given domain, then the UPN in the same domain, then the external
     * id across all system users. The first hit wins.
     */
    SystemUser findSystemUser(IAuthenticatedUser authUser, UserActionParams userData) {
        if(m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
            SystemUserIdentity systemUserIdentity = m_systemUserIdentityDao.findById(userData.getIdentityUuid());
            if (systemUserIdentity != null) {
                SystemUser systemUserEntity = systemUserIdentity.getSystemUser();
                if (systemUserEntity != null) {
                    m_logger.debug("Found systemUserId={} by identity={}", systemUserEntity.getSystemUserId(), systemUserIdentity.getId());
                    return systemUserEntity;
                }
            }
            m_logger.debug(String.format("Unable to find systemUser for identityUuid=%s", userData.getIdentityUuid()));
            return null;
        }

        String username = userData.getUserSAMAccountName() != null ? userData.getUserSAMAccountName() : userData.getUserName();
        SystemUser systemUserEntity = m_systemUserDao.findByDomainAndName(userData.getDomainName(), username);

        // try userPrincipalName as username when samAccountName search fails
        if (systemUserEntity == null && userData.getUserUPN() != null) {
            username = userData.getUserUPN();
            systemUserEntity = m_systemUserDao.findByDomainAndName(userData.getDomainName(), username);
        }

        // Otherwise search for the user by its authUserId (external ID)
        if (systemUserEntity == null && userData.getExternalId() != null) {
            systemUserEntity = m_systemUserDao.findByAuthUserId(userData.getExternalId());
            // The log reports the original user name, not the UPN that may also have been tried.
            m_logger.info(String.format("Unable to find the system user by domain %s and name %s; searching by auth_user_id %s yielded %s",
                        userData.getDomainName(), userData.getUserName(), userData.getExternalId(), (systemUserEntity == null ? "no result" : systemUserEntity.getName() )));
        }

        return systemUserEntity;
    }

    /**
     * @param authUser the site to search in
     * @param userData the user to search for
     * @return the found user or null
     */
    User findUser(IAuthenticatedUser authUser, UserActionParams userData) {
        if(m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
            SystemUserIdentity systemUserIdentity = m_systemUserIdentityDao.findById(userData.getIdentityUuid());
            if (systemUserIdentity != null) {
                SystemUser systemUser = systemUserIdentity.getSystemUser();
                if (systemUser != null) {
                    User user = m_userDao.findBySiteId(authUser.getSiteId(), systemUser.getSystemUserId());
                    if (user != null && user.getSystemAdminAuto() != true) {
                        m_logger.debug("Found userId={} by identity={}", user.getId(), systemUserIdentity.getId());
                        return user;
                    }
                }
            }
            return null;
        }

        String username = userData.getUserSAMAccountName() != null ? userData.getUserSAMAccountName() : userData.getUserName();
        User user = m_userDao.findByNameAndDomain(username, userData.getDomainName(), authUser.getSiteId());
        // try userPrincipalName as username when samAccountName search fails
        if (user == null && userData.getUserUPN() != null) {
            username = userData.getUserUPN();
            user = m_userDao.findByNameAndDomain(username, userData.getDomainName(), authUser.getSiteId());
        }
        return user;
    }

    /**
     * @param authUser the site to search in
     * @param name the name to search for, without domain, to match either samAccountName or userPrincipalName
     * @return the found user or null
     */
    User findUser(IAuthenticatedUser authUser, String name) {
        return Iterables.getFirst(m_userDao.findBySiteIdAndNames(authUser.getSiteId(),
                Arrays.asList(name)), null);
    }

    /**
     * Under local auth the local domain is added to the name before it is split. A name that
     * splits to an empty username returns null. A named domain that cannot be resolved, even by
     * nickname, returns null. A name without a domain is looked up in the default domain.
     */
    SystemUser resolveSystemUser(String possiblyQualifiedUsername) {
        // Local domain always expected, but external is configurable
        if (m_authenticationConfigService.isLocalAuth()) {
            possiblyQualifiedUsername = UserUtils.addLocalDomainToUsername(possiblyQualifiedUsername);
        }

        final UserIdentity userIdentity = IdentityUtils.splitUsernameDomainString(possiblyQualifiedUsername, null);
        if (userIdentity.getUserName().isEmpty()) {
            return null;
        }

        final IDomain domain;
        if (userIdentity.getDomain() != null) {
            domain = m_domainService.getDomainWithNicknameResolution(userIdentity.getDomain());
            if (domain == null) {
                return null;
            }
        } else {
            domain = m_domainService.getDefaultDomain();
        }

        return m_systemUserDao.findByDomainAndName(domain.getName(), userIdentity.getUserName());
    }

    /**
     * The lookup is restricted to the caller's site, so an id that belongs to another site also
     * throws NotFoundException.
     */
    User findSiteUserOrFail(IAuthenticatedUser authUser, int userId) {
        User userEntity = m_userDao.findBySiteIdAndId(authUser.getSiteId(), userId);

        if (userEntity == null) {
            throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND, "User " + userId + " not found on site " + authUser.getSiteId());
        }

        return userEntity;
    }

    /**
     * Checks run in order and the first failure throws: null or empty, longer than 255 characters,
     * leading or trailing whitespace, a comma or semicolon, then an existing user with this name
     * in the domain. " bob" fails the whitespace check; "bob" already present fails with
     * AlreadyExistsException.
     */
    void validateUserName(String username, String domainName) {
        if (username == null || username.isEmpty()) {
            throw new InvalidParameterException(UserErrorCode.USER_INVALID_USER_NAME, "A valid username is required.");
        }

        if (UnicodeUtils.getUnicodeCharacterCount(username) > MAX_USERNAME_LENGTH) {
            throw new InvalidParameterException(UserErrorCode.USER_INVALID_USER_NAME, "Username is too long: " + username);
        }

        if (!username.equals(username.trim())) {
            throw new InvalidParameterException(UserErrorCode.USER_INVALID_USER_NAME, "Username cannot start or end with whitespace: " + username);
        }

        if (StringUtils.containsAny(username, INVALID_USERNAME_CHARS)) {
            throw new InvalidParameterException(UserErrorCode.USER_INVALID_USER_NAME, "Invalid characters in username: " + username);
        }

        SystemUser systeUserEntity = m_systemUserDao.findByDomainAndName(domainName, username);
        if (systeUserEntity != null) {
            throw new AlreadyExistsException(UserErrorCode.USER_ALREADY_EXISTS, "User already exists: " + domainName + "\\" + username);
        }
    }

    /**
     * Rejects null, empty and names over 255 characters; whitespace-only names pass this check.
     */
    void validateFriendlyName(String friendlyName) {
        if (friendlyName == null || friendlyName.isEmpty()) {
            throw new InvalidUserFriendlyNameException(UserErrorCode.USER_INVALID_FRIENDLY_NAME, "A valid friendly name is required.");
        }

        if (UnicodeUtils.getUnicodeCharacterCount(friendlyName) > MAX_DISPLAY_NAME_LENGTH) {
            throw new InvalidUserFriendlyNameException(UserErrorCode.USER_INVALID_FRIENDLY_NAME, "Friendly name is too long: " + friendlyName);
        }
    }

    /**
     * When wgserver.email.unique is on, a taken address throws EmailAlreadyExistsException before
     * any syntax check. The address is then parsed and validated with javax.mail. Syntax problems
     * surface as the checked AddressException, leaving setSystemUserEmail to decide between
     * rejecting and blanking.
     */
    void validateEmail(String email, String domainName) throws AddressException {
        if (m_app.getBool("wgserver.email.unique")) {
            boolean emailAvailable = m_systemUserService.verifyEmailIsAvailable(email, domainName);
            if (!emailAvailable) {
                throw new EmailAlreadyExistsException(UserErrorCode.USER_SYSTEM_USER_WITH_EMAIL_ADDRESS_ALREADY_EXISTS,
                        "SystemUser with email " + email + " already exists on domain " + domainName);
            }
        }
        InternetAddress emailAddress = new InternetAddress(email);
        emailAddress.validate();
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    UserPref findOrCreateUserPref(SystemUser systemUser) {
        m_lockService.lockOnStringsWithBlocking("UserPref" + systemUser.getSystemUserId());
        try {
            UserPref userPref = m_userPrefsDao.findBySystemUserId(systemUser.getSystemUserId());
            if (userPref == null) {
                userPref = new UserPref();
                userPref.setSystemUser(systemUser);
                m_userPrefsDao.persist(userPref);
            }

            return userPref;
        }
        catch (ObjectOptimisticLockingFailureException | OptimisticLockException exc) {
            throw new InconsistentDataStateException(CommonErrorCode.CONCURRENT_MODIFICATION_ERROR, exc);
        }
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    SystemUser findOrCreateSystemUserInDomain(
            IPendingItemsTracker tracker,
            IAuthenticatedUser actorUser,
            SystemUser templateSystemUser,
            Domain desiredDomain,
            String desiredAuthUserid
    ) {
        // If the desired domain already has a user with the given username, use that user instead of creating a new one
        final SystemUser existingSystemUser = m_systemUserDao.findByDomainAndName(desiredDomain.getName(), templateSystemUser.getName());
        if (existingSystemUser != null) {
            return existingSystemUser;
        }

        final SystemUser desiredSystemUser = createSystemUserInternal(
                tracker,
                actorUser,
                templateSystemUser.getName(),
                templateSystemUser.getFriendlyName(),
                templateSystemUser.getEmail(),
                desiredDomain,
                null,
                true,
                desiredAuthUserid
        );

        // createSystemUserInternal creates the user without admin privileges, so copy the template's admin level
        desiredSystemUser.setAdminLevel(templateSystemUser.getAdminLevel());

        // Copy user prefs
        final UserPref templateUserPref = m_userPrefsDao.findBySystemUserId(templateSystemUser.getSystemUserId());
        if (templateUserPref != null) {
            final UserPref desiredUserPref = new UserPref(desiredSystemUser, templateUserPref.getLanguageId(), templateUserPref.getLocaleId(), templateUserPref.getSerializedPrefs());
            m_userPrefsDao.persist(desiredUserPref);
        }

        return desiredSystemUser;
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    void setSiteUsersSystemUser(IAuthenticatedUser authUser, IPendingItemsTracker tracker, User targetUser, SystemUser desiredSystemUser) {
        SystemUser originalSystemUserEntity = targetUser.getSystemUser();
        SystemUserId originalSystemUserId = originalSystemUserEntity.getSystemUserId();
        IUser originalUser = getUnmodifiableUser(targetUser);

        m_sessionService.deleteAllSessionsForUser(authUser, targetUser.getId());

        targetUser.setSystemUser(desiredSystemUser);
        m_userDao.persist(targetUser);

        // Index updated target user in search
        tracker.scheduleForIndexing(SearchIndexEntityType.USER, IndexOperation.UPDATE_CHILDREN, targetUser.getId());

        // Index either the updated original SystemUser (if it still has other site users attached), or remove it
        if (getUserCountForSystemUser(originalSystemUserId) > 0) {
            tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IndexOperation.UPDATE, originalSystemUserId.getSearchId());
        } else {

            // No site users remain, so delete the original system user
            m_systemUserService.deleteBySystemUserId(m_authorizationService.getAuthenticatedServiceProcessUser(),
                    originalSystemUserId, false);
        }

        String siteLuid = m_siteService.getSite(targetUser.getSiteId()).getLuid();
        m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.updated().setActor(authUser)
                .setOldUserState(originalUser)
                .setNewUserState(getUnmodifiableUser(targetUser))
                .setSiteLuid(siteLuid));
    }

    /**
     * Creates a site user on the desired site for the owner of the default project on the default site.
     *
     * @param site        Desired site
     * @return the updated initial site user
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    User importDefaultSiteDefaultProjectOwner(IPendingItemsTracker tracker, IAuthenticatedUser authUser, ISite site) {
        // Get default site default project and project owner
        ISite defaultSite = m_siteService.getDefaultSite();
        IProject defaultProjectOnDefaultSite = m_projectService.getDefaultProject(authUser, defaultSite.getId());
        ISystemUser defaultProjectOwner = CheckedExceptionHandler.wrapUserVisibilityException(
                () -> m_userService.getUserForId(authUser, defaultProjectOnDefaultSite.getOwnerId())).getSystemUser();

        User initialUserEntity = createSiteUserUnlicensed(tracker, site, (SystemUser) defaultProjectOwner.getStructuralObject());

        // Bootstrap the first user with Explorer Can Publish Role
        SiteRole siteRole = SiteRole.EXPLORER_CAN_PUBLISH;

        // Built-in local accounts ("workgroupadmin" with id 1, "_system", "Tableau Software") get an Unlicensed site user instead.
        if (IDomain.Family.LOCAL.getStrIdentifier().equals(defaultProjectOwner.getDomain().getName())
                && (("workgroupadmin".equals(defaultProjectOwner.getName()) && defaultProjectOwner.getSystemUserId().equals(SystemUserId.ONE))
                || ("_system".equals(defaultProjectOwner.getName()))
                || ("Tableau Software".equals(defaultProjectOwner.getName())))) {
            siteRole = SiteRole.UNLICENSED;
        }
        setUserSiteRoleNoLicenseCheck(initialUserEntity, siteRole);

        // Auditing and Observation
        IUser newUser = UserImpl.getIUser(initialUserEntity);
        m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.created()
                .setActor(authUser)
                .setNewUserState(newUser));

        m_userAuditingService.auditCreateSiteUser(authUser.getUserId(), UserImpl.getIUser(initialUserEntity));

        return initialUserEntity;
    }

    /**
     * Wraps each site user of the system user in a read-only snapshot; updateSystemUser takes one
     * list before and one after its changes for the bulk notification.
     */
    List<IUser> getUnmodifiableUsers(SystemUser systemUser) {
        List<IUser> result = new ArrayList<>();
        for (User user : systemUser.getUsers()) {
            result.add(UserImpl.getIUser(new UnmodifiableUser(user)));
        }
        return result;
    }

    /**
     * Single-user snapshot used as the old or new state in observer notifications.
     */
    IUser getUnmodifiableUser(User user) {
        return UserImpl.getIUser(new UnmodifiableUser(user));
    }

    /**
     * Add guest user to all sites. This includes sites that have guest disabled.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    void addGuestUserToAllSites(IAuthenticatedUser user) {
        Iterable<ISite> sites = SiteIterable.newSitesIterable(user, m_siteService);
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        for (ISite site : sites) {
            this.createSiteUserForGuest(tracker, user, site, true);
        }
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    void createUserImageForSystemUser(UserActionParams userData, SystemUser systemUser) {

        UserImage result = m_userImageDao.findBySystemUserIdAndType(systemUser.getSystemUserId(),
                UserImageType.THUMBNAIL);
        if (result != null) {
            return;
        }

        byte[] imageToStore = null;
        if (isValidImage(userData.getJpegPhoto())) {
            imageToStore = userData.getJpegPhoto();
        } else if (isValidImage(userData.getThumbnailPhoto())) {
            imageToStore = userData.getThumbnailPhoto();
        }

        if (imageToStore == null) {
            m_logger.debug(String.format("No valid image exists for system user %s.", systemUser.getSystemUserId()));
            return;
        }

        setSystemUserImage(systemUser, imageToStore, null);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    void updateSystemUserImage(SystemUser targetSystemUser, byte[] imageToStore) {
        m_logger.info(String.format("Updating system user image for user %s", targetSystemUser.getSystemUserId()));
        UserImage oldImage = m_userImageDao.findBySystemUserIdAndType(targetSystemUser.getSystemUserId(),
                UserImageType.THUMBNAIL);
        if (!isValidImage(imageToStore)) {
            throw new FileUploadFailureException(UpdatingProfilePictureErrorCode.INVALID_IMAGE, "Image to store is invalid image.");
        }

        setSystemUserImage(targetSystemUser, imageToStore, oldImage);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.MANDATORY)
    public void refreshLicensingRoleCount() {
        m_licensingRoleService.refreshLicensingRoleCount();
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    void setSystemAdminSiteRoles(IPendingItemsTracker tracker, IAuthenticatedUser authUser) {
        List<SystemUserId> systemAdminIds = m_systemUserDao.findAllSystemAdminIds();
        for (SystemUserId systemAdminId : systemAdminIds) {
            tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IndexOperation.UPDATE, systemAdminId.getSearchId());
        }

        List<User> users = m_crossSiteQueryHandler.makeCrossSiteQuery("Setting system admin roles to correct values",
                () -> m_userDao.findPagedBySystemUserId(systemAdminIds, SystemUserId.MINUS_ONE, Integer.MAX_VALUE, IUserDao.SystemAdminAutoFilter.INCLUDE));

        final SiteRole sysAdminSiteRole = m_siteRoleService.getSystemAdminSiteRole(authUser);

        m_logger.debug("Updating site roles of {} admins to Site Role {}", users.size(), sysAdminSiteRole.getStrIdentifier());

        setUsersSiteRolesNoLicenseChecksWithIndexing(tracker, users, authUser, sysAdminSiteRole);
    }

    /**
     * Resolves licenses that exceed the licensing capacity.
     */
    void unlicenseUsersOverLicenseCapacity(IAuthenticatedUser authUser) {
        m_licensingRoleService.resolveInvalidLicenses(authUser);
    }

    /**
     * Stores the provided image in SOS or the repository, removes the old image and persists the new image record.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.MANDATORY)
    void setSystemUserImage(SystemUser targetSystemUser, byte[] imageToStore, UserImage oldImage) {
        m_logger.info(String.format("Setting system user image for user %s", targetSystemUser.getSystemUserId()));
        Long repoId = null;
        String storageId = null;

        IAccess access = m_registry.getAccess("user_image");
        m_logger.debug(String.format("Accessing to SOS to store image succeeds %b", access));

        // If SOS access is successful, then store in SOS. Otherwise store in Repository
        if (access != null) {
            try {
                // Save new image to SOS
                storageId = access.putBytes(imageToStore);
                m_logger.info(String.format("Stored new image in SOS with image id %s", storageId));
            } catch (Exception e) {
                throw new FileUploadFailureException(UpdatingProfilePictureErrorCode.STORAGE_EXCEPTION, "Failed to store image in SOS");
            }

            // Delete old image from SOS, if old image exist
            if (oldImage != null) {
                access.delete(oldImage.getStorageId());
                m_logger.info(String.format("Deleted oldImage with image id %s from SOS", oldImage.getStorageId()));
            }

        } else {
            // Save new image to repo
            try (InputStream input = new ByteArrayInputStream(imageToStore);) {
                repoId = m_repositoryService.insert(input, "image");
                m_logger.info(String.format("Stored new image in repository with repo data id %d", repoId));
            } catch (RepositoryException e) {
                m_logger.error(e.getMessage());
                throw new FileUploadFailureException(UpdatingProfilePictureErrorCode.STORAGE_EXCEPTION, "Failed to store image in repository");
            } catch (IOException e) {
                throw new TableauRuntimeException(new ServerStatusInfo(
                        new TableauErrorCode(-109414142),
                        TableauErrorSource.NeedsClassification,
                        TableauStatusCode.UNKNOWN), e);
            }

            // Delete old image from repo, if old image exist
            if (oldImage != null) {
                m_repositoryService.delete(oldImage.getRepositoryDataId());
                m_logger.info(String.format("Deleted oldImage with repo data id %d from repository", oldImage.getRepositoryDataId()));
            }
        }

        // Delete old image record from database, if old image exist
        if (oldImage != null) {
            m_userImageDao.deleteBySystemUserId(targetSystemUser.getSystemUserId());
            m_logger.info(String.format("Deleted oldImage record with id %d from database", oldImage.getId()));
        }

        // Persist the new image record
        UserImage userImage = new UserImage(repoId, storageId, UserImageType.THUMBNAIL, targetSystemUser);
        userImage = m_userImageDao.persistUserImage(userImage);
        m_logger.info("New image record persisted with id {}", userImage.getId());
    }

    /**
     * Returns true only when an ImageIO reader exists for the data and fully decodes image 0. Null
     * data, no stream, no matching reader, or an IOException while reading all give false. Data
     * with a valid header but a corrupt body therefore fails. The reader is disposed in every case
     * once chosen.
     */
    private boolean isValidImage(byte[] imageData) {
        if (imageData == null) {
            m_logger.debug("User image data is null");
            return false;
        }
        try (ImageInputStream imageInputStream = ImageIO.createImageInputStream(new ByteArrayInputStream(imageData))) {
            if (imageInputStream == null) {
                m_logger.debug("Unable to create an ImageInputStream during user image validation");
                return false;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageInputStream);
            if (!readers.hasNext()) {
                return false;
            }

            ImageReader reader = readers.next();
            try {
                reader.setInput(imageInputStream);
                reader.read(0);
                return true;
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            m_logger.debug("Unable to read user image during user image validation");
            return false;
        }
    }

    /**
     * Makes sure the LDAP user's domain exists, or is provisioned, before building the parameters,
     * so an unknown domain throws InvalidDomainException here instead of failing later during
     * creation.
     */
    public UserActionParams createFromLdapUser(ILdapUser ldapUser, UUID identityUuid, SiteRole siteRole,
                                               boolean overwriteSiteRole, Boolean systemAdmin) {
        String ldapUserDomain = ldapUser.getDomain();
        ensureDomainPopulated(ldapUserDomain);
        UserActionParams userActionParams = UserActionParams.createFromLdapUser(ldapUser, identityUuid, siteRole, overwriteSiteRole, systemAdmin);
        return userActionParams;
    }

    /**
     * Looks the domain up by full name, then by short name. A missing domain is created only under
     * Active Directory auth and only when the name differs from the default domain name, ignoring
     * case. Under those rules an unknown "sales" is created, while an unknown name equal to the
     * default throws InvalidDomainException.
     */
    private void ensureDomainPopulated(String domainName) {
        Domain domain = m_domainDao.findByName(domainName);
        if (domain == null) {
            // Fall back to looking the domain up by its short name
            domain = m_domainDao.findByShortName(domainName);
        }

        IDomain newlyProvisionedDomain = null;

        // Only provision a new Domain if the users domain is different from the server default
        if (domain == null && m_authenticationConfigService.isActiveDirectoryAuth() && !domainName.equalsIgnoreCase(m_authenticationConfigService.getDefaultDomainName())) {
            newlyProvisionedDomain = m_domainService.createDomain(domainName);
        }

        if (domain == null && newlyProvisionedDomain == null) {
            throw new InvalidDomainException(UserErrorCode.USER_DOMAIN_INVALID_NAME, "Unable to locate or provision domain");
        }
    }

    /**
     * Counted as a cross-site query, so site users on every site count toward the total;
     * setSiteUsersSystemUser deletes the system user when the count is zero.
     */
    long getUserCountForSystemUser(SystemUserId sysUserId) {
        return m_crossSiteQueryHandler.makeCrossSiteQuery("Getting the user count of a system user",
                () -> m_userDao.getUserCountForSystemUser(sysUserId)
                );
    }

}
