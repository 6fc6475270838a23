package com.elverel.domain.user.service;
import com.google.common.base.Preconditions;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.auditing.events.AuditHistoryEventWrapper;
import com.elverel.core.basedao.IPersistenceContextDao;
import com.elverel.core.configuration.IGlobalSettingService;
import com.elverel.core.configuration.ITimeZoneService;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.asyncjobs.IAsyncJobService;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.licensing.IServerLicenseService;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.user.ActiveDirectoryGroupSyncProgressReporter;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.IIdentityProvider;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.audit.IUserAuditingService;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventData;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventDataBuilder;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventHelpers;
import com.elverel.domain.user.auditevent.UserChangeAuditEventHelpers;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.IEncryptionService;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.configuration.ILocalAuthenticationConfiguration;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.IPasswordResetTokenDao;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.ISystemUserIdentityDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.dao.IUserImageDao;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.service.impl.GroupImpl;
import com.elverel.domain.user.service.observers.UserChangesObservationSupport;
import com.elverel.model.repository.service.IRepositoryService;
import com.elverel.sos.IRegistry;
import java.util.Collection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service facade for user and group management. Each public operation checks the actor's
 * permissions and then hands the work to a logic helper or lower-level service.
 */
@Service
public class UserManagementService implements IUserManagementService
{
    private final IAppConfig m_app;
    private final IUserIdentityConfiguration m_userIdentityConfiguration;
    private final IDomainDao m_domainDao;
    private final ISystemUserDao m_systemUserDao;
    private final IUserDao m_userDao;
    private final IGroupDao m_groupDao;
    private final IPasswordResetTokenDao m_passwordResetTokenDao;
    private final IPersistenceContextDao m_persistenceContextDao;
    private final IUserImageDao m_userImageDao;
    private final ISystemUserIdentityDao m_systemUserIdentityDao;
    private final IUserAuditingService m_userAuditingService;
    private final IAuthorizationService m_authorizationService;
    private final ITimeZoneService m_timeZoneService;
    private final IDomainService m_domainService;
    private final IEncryptionService m_encryptionService;
    private final ISiteService m_siteService;
    private final ISiteSettingsService m_siteSettingsService;
    private final SystemUserPasswordHelper m_systemUserPasswordHelper;
    private final ISystemUserService m_systemUserService;
    private final IUserService m_userService;
    private final IGroupService m_groupService;
    private final IUserIdentityService m_userIdentityService;
    private final ISessionService m_sessionService;
    private final IGlobalSettingService m_globalSettingService;
    private final IServerLicenseService m_serverLicenseService;
    private final IRepositoryService m_repositoryService;
    private final IRegistry m_registry;
    private final InternalUserActions m_internalUserActions;
    private final InternalGroupActions m_internalGroupActions;
    private final DeleteUserLogic m_deleteUserLogic;
    private final ILdapSearchService m_ldapSearchService;
    private final SyncWithActiveDirectoryLogic m_syncActiveDirectoryGroupLogic;
    private final SyncWithExternalSystemLogic m_syncWithExternalSystemLogic;
    private final ImportFromCsvLogic m_importFromCsvLogic;
    private final UserActionPermissionHelper m_permissionHelper;
    private final PasswordResetEmailHelper m_passwordResetEmailHelper;
    private final IAsyncJobService m_asyncJobService;
    private final IInternationalizationService m_i18nService;
    private final IAuthenticationConfigurationService m_authenticationConfigService;
    private final ISiteSAMLConfigurationService m_siteSAMLConfigurationService;
    private final UserChangesObservationSupport m_observers;
    private final ILocalAuthenticationConfiguration m_localAuthenticationConfiguration;
    private final IRateLimitingService m_rateLimitingService;
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
    private final ILocalizedStrings m_localizedStrings;
    private final GroupChangeAuditEventHelpers m_groupChangeAuditEventHelpers;
    private final UserChangeAuditEventHelpers m_userChangeAuditEventHelpers;
    private final Logger m_logger = LoggerFactory.getLogger(UserManagementService.class);

    private static final int M_MIN_TIME_ZONE_OFFSET = -14 * 60;
    private static final int M_MAX_TIME_ZONE_OFFSET = 12 * 60;
    private static final int SECRET_SIZE = 18;
    private static final int SALT_SIZE = 18;
    private static final int EXPIRE_SECS = 2 * (24 * 60 * 60); // 2 days
    private static final int PASSWORD_REQUEST_RATE = 5 * 60 * 1000; // 5 minutes in ms

    @Autowired
    public UserManagementService(
            IAppConfig app,
            IUserIdentityConfiguration userIdentityConfiguration,
            IDomainDao domainDao,
            ISystemUserDao systemUserDao,
            IUserDao userDao,
            IGroupDao groupDao,
            IPersistenceContextDao persistenceContextDao,
            IPasswordResetTokenDao passwordResetTokenDao,
            ISystemUserIdentityDao systemUserIdentityDao,
            IUserAuditingService userAuditingService,
            IAuthorizationService authorizationService,
            IDomainService domainService,
            IAuthenticationConfigurationService authenticationConfigService,
            ITimeZoneService timeZoneService,
            IEncryptionService encryptionService,
            ISiteService siteService,
            ISiteSettingsService siteSettingsService,
            SystemUserPasswordHelper systemUserPasswordHelper,
            ISystemUserService systemUserService,
            IUserService userService,
            IGroupService groupService,
            IUserIdentityService userIdentityService,
            ISessionService sessionService,
            InternalUserActions internalUserActions,
            InternalGroupActions internalGroupActions,
            DeleteUserLogic deleteUserLogic,
            ILdapSearchService ldapSearchService,
            SyncWithActiveDirectoryLogic syncWithActiveDirectoryLogic,
            SyncWithExternalSystemLogic syncExternalSystemLogic,
            ImportFromCsvLogic importFromCsvLogic,
            UserActionPermissionHelper permissionHelper,
            IAsyncJobService asyncJobService,
            IInternationalizationService i18nService,
            ISiteSAMLConfigurationService siteSAMLConfigurationService,
            ILocalAuthenticationConfiguration localAuthenticationConfiguration,
            IRateLimitingService rateLimitingService,
            IGlobalSettingService globalSettingService,
            IServerLicenseService serverLicenseService,
            PasswordResetEmailHelper passwordResetEmailHelper,
            IUserImageDao userImageDao,
            IRepositoryService repositoryService,
            IRegistry registry,
            @Lazy UserChangesObservationSupport observers,
            IPendingItemsTrackerFactory trackerFactory,
            ICrossSiteQueryHandler crossSiteQueryHandler,
            ILocalizedStrings localizedStrings,
            GroupChangeAuditEventHelpers groupChangeAuditEventHelpers,
            UserChangeAuditEventHelpers userChangeAuditEventHelpers)
    {
        m_app = app;
        m_userIdentityConfiguration = userIdentityConfiguration;
        m_domainDao = domainDao;
        m_systemUserDao = systemUserDao;
        m_userDao = userDao;
        m_groupDao = groupDao;
        m_persistenceContextDao = persistenceContextDao;
        m_systemUserIdentityDao = systemUserIdentityDao;
        m_userAuditingService = userAuditingService;
        m_authorizationService = authorizationService;
        m_authenticationConfigService = authenticationConfigService;
        m_timeZoneService = timeZoneService;
        m_domainService = domainService;
        m_encryptionService = encryptionService;
        m_siteService = siteService;
        m_siteSettingsService = siteSettingsService;
        m_systemUserPasswordHelper = systemUserPasswordHelper;
        m_systemUserService = systemUserService;
        m_userService = userService;
        m_groupService = groupService;
        m_userIdentityService = userIdentityService;
        m_sessionService = sessionService;
        m_internalUserActions = internalUserActions;
        m_internalGroupActions = internalGroupActions;
        m_deleteUserLogic = deleteUserLogic;
        m_ldapSearchService = ldapSearchService;
        m_syncActiveDirectoryGroupLogic = syncWithActiveDirectoryLogic;
        m_syncWithExternalSystemLogic = syncExternalSystemLogic;
        m_importFromCsvLogic = importFromCsvLogic;
        m_permissionHelper = permissionHelper;
        m_asyncJobService = asyncJobService;
        m_i18nService = i18nService;
        m_siteSAMLConfigurationService = siteSAMLConfigurationService;
        m_localAuthenticationConfiguration = localAuthenticationConfiguration;
        m_rateLimitingService = rateLimitingService;
        m_globalSettingService = globalSettingService;
        m_serverLicenseService = serverLicenseService;
        m_passwordResetTokenDao = passwordResetTokenDao;
        m_passwordResetEmailHelper = passwordResetEmailHelper;
        m_userImageDao = userImageDao;
        m_repositoryService = repositoryService;
        m_registry = registry;
        m_observers = observers;
        m_trackerFactory = trackerFactory;
        m_crossSiteQueryHandler = crossSiteQueryHandler;
        m_localizedStrings = localizedStrings;
        m_groupChangeAuditEventHelpers = groupChangeAuditEventHelpers;
        m_userChangeAuditEventHelpers = userChangeAuditEventHelpers;
    }

    public Collection<IIdentityProvider> getRegisteredIdentityProviders()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * rollbackFor = Exception.class rolls back on checked exceptions too, not just runtime ones.
     * REQUIRED joins the caller's transaction when one is open, so a failure here also undoes the
     * caller's work.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUser createHiddenSiteUserForSystemAdmin(
            IAuthenticatedUser user,
            String siteUrlNamespace,
            SystemUserId systemUserId)
    {
        // The system user is loaded by id and then merged into the current persistence context.
        // The new site user therefore links to an instance managed by this transaction. merge
        // returns the managed copy, so the reassignment is required; keeping the original
        // reference would leave it detached.
        ISystemUser systemUser = m_systemUserService.getSystemUserById(systemUserId);
        systemUser = m_persistenceContextDao.merge(systemUser);

        // The site is read before the user is created so that the lookup below uses the same
        // current site.
        ISite site = m_siteService.getCurrentSite();

        // The user is created with SiteRole.Unlicensed, so it is given no licensed site role.
        IUser createdUser = m_internalUserActions.createSystemAdministratorInternal(
                systemUser,
                SiteRole.Unlicensed,
                false,
                user);

        // The user is re-read through the user service instead of returning createdUser directly.
        // WITH_HIDDEN_GROUPS makes the returned user include hidden group memberships.
        return m_userService.getUserByUuid(
                site.getId(),
                createdUser.getId(),
                user,
                UserService.UserResultQueryOption.WITH_HIDDEN_GROUPS);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUser createInitialSiteUsersAndGroups(IAuthenticatedUser authUser, int siteId)
    {
        return null;
    }

    /**
     * Active Directory authentication is always required first. A null systemAdmin means the call
     * leaves Server Admin status alone, so managing site users is enough. Any non-null value, true
     * or false, changes that status, so the actor must be a system administrator. The action text
     * only goes into the permission message.
     */
    public void verifyCanSyncActiveDirectoryGroup(
            IAuthenticatedUser authUser,
            Boolean systemAdmin,
            String action)
    {
        m_permissionHelper.verifyIsActiveDirectoryAuth();

        if (systemAdmin == null)
        {
            m_permissionHelper.verifyCanManageSiteUsers(authUser, action);
        }
        else
        {
            m_permissionHelper.verifyActorIsSystemAdmin(authUser, "update Server Admin status during " + action);
        }
    }

    /**
     * Imports an Active Directory group as a site group and records a group-create audit event.
     * The import runs inside the audit wrapper, so the event is tied to the outcome of the whole
     * call.
     */
    public IGroup importActiveDirectoryGroup(
            final IAuthenticatedUser authenticatedActor,
            final String groupName,
            final String domainName,
            final SiteRole siteRole,
            final Boolean systemAdmin,
            final GrantLicenseMode grantLicenseMode,
            final ActiveDirectoryGroupSyncProgressReporter progressReporter)
    {
        // The builder is created before the audited call, and the group name is set on it at once.
        // The name is the only group detail known before the import runs.
        GroupChangeAuditEventDataBuilder auditEventDataBuilder =
                m_groupChangeAuditEventHelpers
                        .getGroupEventDataBuilder(GroupChangeAuditEventData.GroupAuditEventType.GROUP_CREATE_EVENT);
        auditEventDataBuilder.withGroupName(groupName);
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authenticatedActor, auditEventDataBuilder,
                m_groupChangeAuditEventHelpers);
        // The precondition and the permission check run inside the audited call rather than before
        // it. audit returns an untyped result, which is why the cast to IGroup is needed.
        return (IGroup) wrapper.audit(() -> {
            // siteRole and systemAdmin are mutually exclusive: at most one may be non-null, and
            // both may be null. Passing both throws IllegalArgumentException before any permission
            // check or import.
            Preconditions.checkArgument(siteRole == null || systemAdmin == null);
            verifyCanSyncActiveDirectoryGroup(
                    authenticatedActor,
                    systemAdmin,
                    "import AD group");

            Group group = m_syncActiveDirectoryGroupLogic.importActiveDirectoryGroup(
                    authenticatedActor,
                    groupName,
                    domainName,
                    siteRole,
                    systemAdmin,
                    grantLicenseMode,
                    progressReporter);
            // The group id and domain exist only once the import has returned. If the import
            // throws, they are never added to the event.
            auditEventDataBuilder.withGroupId(group.getId());
            auditEventDataBuilder.withGroupDomain(domainName);
            // The returned group carries a fully qualified name built from the domain name and the
            // group name. group.getDomain() must therefore be non-null on the imported group.
            return new GroupImpl(group, m_groupService.constructFullyQualifiedName(group.getDomain()
                    .getName(), group.getName()));
        });
    }

    /**
     * Syncs an existing Active Directory group. It uses the same permission rules as the import,
     * but it runs without an audit wrapper. overwriteSiteRole is passed through so the sync logic
     * decides whether existing members' site roles are replaced.
     */
    @Override
    public IGroup syncActiveDirectoryGroup(
            IAuthenticatedUser authenticatedActor,
            String groupName,
            String domainName,
            SiteRole siteRole,
            boolean overwriteSiteRole,
            Boolean systemAdmin,
            GrantLicenseMode grantLicenseMode,
            ActiveDirectoryGroupSyncProgressReporter progressReporter)
    {
        // Same rule as the import: siteRole and systemAdmin must not both be set. The check runs
        // before the permission check, so a malformed request fails without touching
        // authorization.
        Preconditions.checkArgument(siteRole == null || systemAdmin == null);
        verifyCanSyncActiveDirectoryGroup(
                authenticatedActor,
                systemAdmin,
                "sync AD group");

        Group group = m_syncActiveDirectoryGroupLogic.syncActiveDirectoryGroup(
                authenticatedActor,
                groupName,
                domainName,
                siteRole,
                overwriteSiteRole,
                systemAdmin,
                grantLicenseMode,
                progressReporter);
        // The result is wrapped the same way as in the import, so callers get one name format from
        // both paths.
        return new GroupImpl(group, m_groupService.constructFullyQualifiedName(group.getDomain().getName(), group.getName()));
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IGroup createLocalGroup(
            IAuthenticatedUser user,
            String groupName,
            SiteRole siteRole,
            GrantLicenseMode grantLicenseMode)
    {
        return null;
    }
}
