/*
 * Carries out write operations on site users, system users and groups, plus the password, image
 * and preference changes tied to them. Each public entry point first checks the actor through
 * UserActionPermissionHelper. It then hands the work to InternalUserActions, InternalGroupActions,
 * DeleteUserLogic, the Active Directory or external-system sync logic, or the CSV import logic,
 * and finally audits the change and notifies user-change observers. Many transactional entry
 * points are thin wrappers that pass this instance to a static helper of matching name, and that
 * helper reads the injected collaborators through the instance. Search-relevant changes are queued
 * on a pending-items tracker from the tracker factory, while bulk CSV and membership work uses a
 * closable bulk-indexing tracker instead. CSV imports and deletes run as async jobs that publish a
 * JSON detail view and a text summary, then remove the uploaded file.
 */
package com.elverel.domain.user.service;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.auditing.events.AuditHistoryEventWrapper;
import com.elverel.core.basedao.IPersistenceContextDao;
import com.elverel.core.configuration.GlobalSetting;
import com.elverel.core.configuration.IGlobalSettingService;
import com.elverel.core.configuration.ITimeZoneService;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.core.localization.ILanguageCode;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.asyncjobs.IAsyncJob;
import com.elverel.domain.asyncjobs.IAsyncJobService;
import com.elverel.domain.asyncjobs.IAsyncWorker;
import com.elverel.domain.asyncjobs.IJobProgressHandler;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.exceptions.AlreadyExistsException;
import com.elverel.domain.exceptions.CannotCreateInitialUserException;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.FeatureNotEnabledException;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.InternalServerErrorException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.licensing.IServerLicenseService;
import com.elverel.domain.search.IBulkIndexingPendingItemsTracker;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.site.errorcodes.SiteErrorCode;
import com.elverel.domain.site.exceptions.UserQuotaTooLowException;
import com.elverel.domain.user.ActiveDirectoryGroupSyncProgressReporter;
import com.elverel.domain.user.CredentialIdentifierType;
import com.elverel.domain.user.DeleteUsersFromCsvResult;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.IExternalUser;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.IIdentityProvider;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserOperationResult;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUpdateSiteMembershipOperationResult;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserOperationResult;
import com.elverel.domain.user.IUserPref;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.SystemUserImpl;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.UserNameCheckResult;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.audit.IUserAuditingService;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventData;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventDataBuilder;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventHelpers;
import com.elverel.domain.user.auditevent.UserChangeAuditEventData;
import com.elverel.domain.user.auditevent.UserChangeAuditEventDataBuilder;
import com.elverel.domain.user.auditevent.UserChangeAuditEventHelpers;
import com.elverel.domain.user.auth.DomainFamily;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.IEncryptionService;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.auth.IdentityUtils;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.configuration.ILocalAuthenticationConfiguration;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.configuration.IdentityStoreType;
import com.elverel.domain.user.csv.common.CsvReader;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.IPasswordResetTokenDao;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.ISystemUserIdentityDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.dao.IUserImageDao;
import com.elverel.domain.user.entity.Domain;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.PasswordResetToken;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.SystemUserIdentity;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.entity.UserImage;
import com.elverel.domain.user.entity.UserPref;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.InvalidPasswordException;
import com.elverel.domain.user.exceptions.PasswordValidationAccountBlockedException;
import com.elverel.domain.user.exceptions.PasswordValidationRateLimitingException;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.exceptions.errorcodes.GroupErrorCode;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.impl.GroupImpl;
import com.elverel.domain.user.service.impl.ImportFormCsvActionError;
import com.elverel.domain.user.service.impl.ImportFormCsvActionResult;
import com.elverel.domain.user.service.impl.ImportFromCsvResult;
import com.elverel.domain.user.service.impl.UserActionParams;
import com.elverel.domain.user.service.observers.UserChangeMetadata;
import com.elverel.domain.user.service.observers.UserChangesObservationSupport;
import com.elverel.domain.user.util.ProgressAwareInputStream;
import com.elverel.domain.user.util.UserUtils;
import com.elverel.model.repository.RepositoryException;
import com.elverel.model.repository.service.IRepositoryService;
import com.elverel.sos.IAccess;
import com.elverel.sos.IRegistry;
import com.elverel.web.utils.WebSecurityUtils;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for performing write operations (create, update, delete) on {@link IUser}, {@link IGroup} and
 * {@link ISystemUser} entities.
 * <p/>
 * This service uses {@link InternalUserActions} and {@link InternalGroupActions} to execute sub-tasks
 * relating to each operation.
 * <p/>
 * Service facade for user and group management. Each public operation checks the actor's
 * permissions and then hands the work to a logic helper or lower-level service.
 * <p/>
 * Creates and imports local, directory and external users. It also starts CSV user imports and
 * formats their summaries.
 * <p/>
 * Service for password reset tokens, user images, and the actions behind user and group deletion.
 * <p/>
 * Implements {@link IUserManagementService} as a Spring service.
 * <p/>
 * Spring registers this as the IUserManagementService bean when component scanning covers this
 * package.
 *
 * @see IUserManagementService
 * @see IUser
 * @see ISystemUser
 * @see IGroup
 */
@Service
public class UserManagementService implements IUserManagementService
{
    /**
     * Application configuration read for feature flags. features.ValidateCsvFile switches CSV file
     * checks on, and vizportal.csv_user_mgmt.index_site_users decides whether bulk work indexes
     * each user or schedules one children reindex per affected site.
     */
    private final IAppConfig m_app;
    /**
     * Its isLegacyIdentityMatchingDisabled flag switches user lookup and creation between matching
     * by domain and name and matching through identity UUIDs linked by SystemUserIdentity rows.
     */
    private final IUserIdentityConfiguration m_userIdentityConfiguration;
    /**
     * Supplies the local domain that every locally created system user is placed in, and deletes a
     * domain that updateSiteUserDomain leaves without any system users.
     */
    private final IDomainDao m_domainDao;
    /**
     * Finds system users by domain and name when legacy identity matching is on, and counts the
     * system users left in a domain after a domain move.
     */
    private final ISystemUserDao m_systemUserDao;
    /** The user data access */
    /**
     * DAO used to interact with the underlying data.  
     */
    private final IUserDao m_userDao;
    /**
     * Finds groups by site and id on the audited delete path, and by id alone on the
     * service-process delete path, which ignores an unknown id.
     */
    private final IGroupDao m_groupDao;
    /**
     * Stores password reset tokens. They are looked up by system user id when a new token is
     * requested and by guid when one is redeemed, and deleteByGuid's returned row count tells
     * whether this call removed the row.
     */
    private final IPasswordResetTokenDao m_passwordResetTokenDao;
    /**
     * Flushed right after a reset token is persisted, so that values the database generates, such
     * as the guid later placed in the email, exist before the entity is refreshed.
     */
    private final IPersistenceContextDao m_persistenceContextDao;
    /**
     * Holds user image records. Each points either at a storage id served through the user_image
     * access or at repository data, and is found by id, by system user and type, or in bulk.
     */
    private final IUserImageDao m_userImageDao;
    /**
     * Maps an identity UUID to its SystemUserIdentity row. getSystemUser uses this lookup instead
     * of domain and name when legacy identity matching is disabled.
     */
    private final ISystemUserIdentityDao m_systemUserIdentityDao;
    /**
     * Writes audit records after changes succeed. These are separate from the
     * AuditHistoryEventWrapper events that some operations build around their work.
     */
    private final IUserAuditingService m_userAuditingService;
    /**
     * Supplies the service process user that flows without a logged-in actor run as, such as
     * password reset, expired-password updates and the next-attempt query.
     */
    private final IAuthorizationService m_authorizationService;
    /**
     * Provides the server's GUI time zone.
     */
    private final ITimeZoneService m_timeZoneService;
    /**
     * Resolves domain nicknames to real domains for user-name normalization, and creates a domain
     * on demand when a site user is moved into it.
     */
    private final IDomainService m_domainService;
    /**
     * Hashes a reset token's secret with its salt when the token is saved, and verifies a
     * presented secret against the stored hash and salt.
     */
    private final IEncryptionService m_encryptionService;
    /**
     * Used to query site information.
     */
    private final ISiteService m_siteService;
    /**
     * Read during site setup to decide whether the new guest site user should be indexed, which
     * depends on guest access being enabled on that site.
     */
    private final ISiteSettingsService m_siteSettingsService;
    /**
     * Checks a plaintext password against a system user's stored credentials. It backs both
     * current-password verification and reuse of an existing initial user.
     */
    private final SystemUserPasswordHelper m_systemUserPasswordHelper;
    /**
     * Finds system users by domain and name. Every call here goes through
     * CheckedExceptionHandler.wrapUserVisibilityException because the lookup can report limited
     * user visibility.
     */
    private final ISystemUserService m_systemUserService;
    /**
     * Resolves CSV names into identities, lists the sites a system user belongs to, counts
     * licensed users per site, unlicenses users by quota and removes the internal system user from
     * groups.
     */
    private final IUserService m_userService;
    /**
     * Builds the fully qualified group name, from a domain name and a group name, that each
     * GroupImpl result carries.
     */
    private final IGroupService m_groupService;
    /** The user identity service */
    private final IUserIdentityService m_userIdentityService;
    /** Session service, used to decrypt passwords */
    private final ISessionService m_sessionService;
    /**
     * Holds server-wide settings; setGuestUserEnabled writes the ENABLE_GUEST flag through it.
     */
    private final IGlobalSettingService m_globalSettingService;
    /**
     * Answers whether the license permits guest access and whether the server still needs a
     * license, which drives the license-status update.
     */
    private final IServerLicenseService m_serverLicenseService;
    /**
     * Fallback source of user image bytes, used when the user_image access is missing or the image
     * has no storage id.
     */
    private final IRepositoryService m_repositoryService;
    /**
     * Looked up for the user_image access that serves image bytes by storage id.
     */
    private final IRegistry m_registry;
    /** Helper class to perform basic user actions */
    /**
     * Internal user actions helper service.
     */
    private final InternalUserActions m_internalUserActions;
    /**
     * Performs group creation, deletion, renaming, minimum site role and membership updates once
     * this service has checked the actor.
     */
    private final InternalGroupActions m_internalGroupActions;
    /**
     * Internal delete user logic helper service.
     */
    private final DeleteUserLogic m_deleteUserLogic;
    /** LDAP search service */
    private final ILdapSearchService m_ldapSearchService;
    /**
     * Internal sync with Active Directory group logic helper service.
     */
    private final SyncWithActiveDirectoryLogic m_syncActiveDirectoryGroupLogic;
    /**
     * Internal sync with external system logic helper service.
     */
    private final SyncWithExternalSystemLogic m_syncWithExternalSystemLogic;
    /**
     * Applies CSV rows for site user and system user imports and fills the ImportFromCsvResult
     * that the job later publishes.
     */
    private final ImportFromCsvLogic m_importFromCsvLogic;
    /** Helper class for ensuring user action permission requirements */
    /**
     * Used to perform permission checks.
     */
    private final UserActionPermissionHelper m_permissionHelper;
    /**
     * Sends the email carrying a new reset token's guid and its unhashed secret to the system
     * user.
     */
    private final PasswordResetEmailHelper m_passwordResetEmailHelper;
    /**
     * Starts CSV import and delete workers as async jobs; start returns the job id to the caller
     * while the worker runs later.
     */
    private final IAsyncJobService m_asyncJobService;
    /**
     * Used to validate supported locales and languages.
     */
    private final IInternationalizationService m_i18nService;
    /** Configuration service for all authentication aspects */
    private final IAuthenticationConfigurationService m_authenticationConfigService;
    /**
     * Keeps per-user site SAML data: the auth setting that getUniqueAuthSetting reads by luid, and
     * the email that is updated alongside system user email changes.
     */
    private final ISiteSAMLConfigurationService m_siteSAMLConfigurationService;
    private final UserChangesObservationSupport m_observers;
    /**
     * Feature switches for local authentication: login rate limiting, a maximum number of failed
     * attempts, and password expiration.
     */
    private final ILocalAuthenticationConfiguration m_localAuthenticationConfiguration;
    /**
     * Decides from the last failed login time and the failure count whether a password check may
     * run now, and computes when the next attempt is allowed.
     */
    private final IRateLimitingService m_rateLimitingService;
    /**
     * Used to build indexing activities.
     */
    private final IPendingItemsTrackerFactory m_trackerFactory;
    /**
     * Runs the given lambda as a cross-site query. It is used where lookups or deletes must reach
     * site users on sites other than the actor's.
     */
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
    /**
     * Localized message templates for the CSV import summary and for CSV file validation errors.
     */
    private final ILocalizedStrings m_localizedStrings;
    /**
     * Builds group audit event data builders and is handed to AuditHistoryEventWrapper for group
     * create and delete events.
     */
    private final GroupChangeAuditEventHelpers m_groupChangeAuditEventHelpers;
    /**
     * Used to help fill in the details of an auth user audit event with user change specific info. 
     */
    private final UserChangeAuditEventHelpers m_userChangeAuditEventHelpers;
    /** Logger */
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
     * Runs in a transaction that rolls back on any exception and delegates to the static helper
     * below. That helper requires a system-admin actor and a system-admin target, then creates a
     * hidden site user for the target on the site named by the URL namespace.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUser createHiddenSiteUserForSystemAdmin(
            IAuthenticatedUser user,
            String siteUrlNamespace,
            SystemUserId systemUserId)
    {
        return createHiddenSiteUserForSystemAdmin_aroundBody0(this, user, siteUrlNamespace, systemUserId);
    }

    /**
     * Sets up a new site's initial contents in one transaction through the static helper: the All
     * Users group, the guest site user and the default project owner, which is returned.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUser createInitialSiteUsersAndGroups(IAuthenticatedUser authUser, int siteId)
    {
        return createInitialSiteUsersAndGroups_aroundBody2(this, authUser, siteId);
    }

    /**
     * Permission gate shared by AD group import and sync. The server must use Active Directory
     * auth. Without a systemAdmin value the actor only needs site-user management rights, but any
     * non-null systemAdmin, true or false, changes admin status and so requires a system admin
     * actor. The action text is appended to the denial reason.
     */
    public void verifyCanSyncActiveDirectoryGroup(
            IAuthenticatedUser authUser,
            Boolean systemAdmin,
            String action)
    {
        m_permissionHelper.verifyIsActiveDirectoryAuth();

        // A null Boolean means admin status is left alone; Boolean.FALSE still counts as a request
        // and takes the stricter branch.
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
     * Imports an AD group inside a GROUP_CREATE_EVENT audit. The builder holds only the group name
     * at first; the new group id and domain are added after the import logic returns a group. The
     * result wraps the entity with its fully qualified name.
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
        GroupChangeAuditEventDataBuilder auditEventDataBuilder =
                m_groupChangeAuditEventHelpers
                        .getGroupEventDataBuilder(GroupChangeAuditEventData.GroupAuditEventType.GROUP_CREATE_EVENT);
        auditEventDataBuilder.withGroupName(groupName);
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authenticatedActor, auditEventDataBuilder,
                m_groupChangeAuditEventHelpers);
        // The precondition and the permission check run inside the lambda given to wrapper.audit,
        // so the audit wrapper surrounds the rejected calls as well as the successful ones.
        return (IGroup) wrapper.audit(() -> {
            // siteRole and systemAdmin are mutually exclusive. Passing both makes Guava's
            // Preconditions throw IllegalArgumentException before any permission or directory
            // work.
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
            // Set only once the group exists, because the id is not known before the import logic
            // returns.
            auditEventDataBuilder.withGroupId(group.getId());
            auditEventDataBuilder.withGroupDomain(domainName);
            return new GroupImpl(group, m_groupService.constructFullyQualifiedName(group.getDomain()
                    .getName(), group.getName()));
        });
    }

    /**
     * Same precondition and permission checks as the import path, but without an audit wrapper.
     * overwriteSiteRole and the other arguments are passed through to the sync logic unchanged.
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
        // The result pairs the synced entity with the domain-qualified name built by the group
        // service.
        return new GroupImpl(group, m_groupService.constructFullyQualifiedName(group.getDomain().getName(), group.getName()));
    }

    /**
     * Transactional wrapper around the static helper. That helper builds a GROUP_CREATE_EVENT
     * builder with the group name and runs the permission checks and creation inside the audited
     * lambda.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IGroup createLocalGroup(
            IAuthenticatedUser user,
            String groupName,
            SiteRole siteRole,
            GrantLicenseMode grantLicenseMode)
    {
        return createLocalGroup_aroundBody4(this, user, groupName, siteRole, grantLicenseMode);
    }

    /**
     * Updates a user's details.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUser updateUser(IAuthenticatedUser authenticatedUser, String siteNamespace, SystemUserId systemUserId,
                               String email, String friendlyName, Boolean isSystemAdmin,
                               SiteRole siteRole, String password, SiteUserAuthSetting authSetting) {
        // All update logic lives in the static helper. It applies friendly name, email, admin
        // status, site role, password and auth setting in that order within this single
        // transaction.
        return updateUser_aroundBody6(this, authenticatedUser, siteNamespace, systemUserId, email,
                friendlyName, isSystemAdmin, siteRole, password, authSetting);
    }

    /**
     * Only a system admin may rename a user through updateUser. The name is set with the caller's
     * change tracker and then audited against the actor's user id.
     */
    private void updateSystemUserFriendlyName(IAuthenticatedUser authenticatedUser, String friendlyName,
            SystemUser systemUserEntity, IPendingItemsTracker changeTracker) {

        m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "update friendly name");
        m_internalUserActions.setSystemUserFriendlyName(changeTracker, systemUserEntity, friendlyName);
        m_userAuditingService.auditUpdateSystemUserFriendlyName(authenticatedUser.getUserId(),
                SystemUserImpl.getISystemUser(systemUserEntity));
    }

    /**
     * Requires local auth and the right to change this user's password. The string is passed to
     * updateSystemUserPassword as received, and the boolean that call returns is not used, so
     * nothing is audited on this path.
     */
    private void updateSystemUserPassword(IAuthenticatedUser authenticatedUser, String password,
            SystemUser systemUserEntity) {

        m_permissionHelper.verifyIsLocalAuth();
        m_permissionHelper.verifyCanChangePassword(authenticatedUser, systemUserEntity.getSystemUserId());
        m_internalUserActions.updateSystemUserPassword(systemUserEntity, password);
    }

    /**
     * The actor must be allowed to change this user's settings. The email is written to the site
     * SAML configuration before the system user entity, then audited; both writes share the
     * caller's transaction.
     */
    private void updateSystemUserEmail(
            IAuthenticatedUser authenticatedUser, SystemUserId systemUserId, String email,
            SystemUser systemUserEntity, IPendingItemsTracker changeTracker) {

        // Actor (changer) must be an actor who can change this user's settings.
        m_permissionHelper.verifyCanChangeUserSettings(authenticatedUser, systemUserId, "email");

        m_siteSAMLConfigurationService.setUserEmail(authenticatedUser, systemUserId, email);
        m_internalUserActions.setSystemUserEmail(changeTracker, systemUserEntity, email);

        m_userAuditingService.auditUpdateSystemUserEmail(authenticatedUser.getUserId(),
                SystemUserImpl.getISystemUser(systemUserEntity));
    }

    /**
     * Builds a one-entry map from the user's site id to the new role for verifyCanUpdateSiteRole.
     * Then self, guest and system-admin targets are refused before the role is set with reason
     * UPDATE_USER_ACTION. Example: a user on site 7 being given a role R yields the map {7 → R}.
     */
    private void updateUserSiteRole(IAuthenticatedUser authenticatedUser, SiteRole siteRole, SystemUser systemUserEntity,
            User userEntity, IPendingItemsTracker changeTracker) {

        Map<Integer, SiteRole> updateSiteRoleIds = Maps.newHashMap();
        updateSiteRoleIds.put(userEntity.getSiteId(), siteRole);

        // Permission Checks
        m_permissionHelper.verifyCanUpdateSiteRole(authenticatedUser, updateSiteRoleIds, null);
        m_permissionHelper.verifyTargetUserIsNotSelf(authenticatedUser, systemUserEntity);
        m_permissionHelper.verifyTargetUserIsNotGuest(systemUserEntity);
        m_permissionHelper.verifyTargetUserIsNotSystemAdmin(authenticatedUser, systemUserEntity);

        m_internalUserActions.setUserSiteRole(changeTracker, authenticatedUser, userEntity, siteRole,
                SiteRoleChangeReason.UPDATE_USER_ACTION);
    }

    /**
     * The actor must be a system admin and must not target themselves. isSystemAdmin is unboxed by
     * the if below, so this helper relies on callers passing a non-null value; updateUser only
     * calls it after its own null check.
     */
    private void updateSystemAdminStatus(IAuthenticatedUser authenticatedUser, Boolean isSystemAdmin,
            SystemUser systemUserEntity, IPendingItemsTracker changeTracker) {

        m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "update user system admin status");
        m_permissionHelper.verifyTargetUserIsNotSelf(authenticatedUser, systemUserEntity);

        // true promotes the user to system admin and false demotes them, both through the internal
        // user actions with the caller's tracker.
        if (isSystemAdmin) {
            m_internalUserActions.promoteUserToSystemAdmin(changeTracker, authenticatedUser, systemUserEntity);
        } else {
            m_internalUserActions.demoteUserFromSystemAdmin(changeTracker, authenticatedUser, systemUserEntity);
        }
    }

    /**
     * Updates a user friendly name.
     *
     * @param authenticatedUser an authenticated system user
     * @param systemUserId the target user's system user id
     * @param friendlyName the new friendly name
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateUserFriendlyName(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId,
            String friendlyName) {
        // Delegates to the static helper. That helper rejects non-local targets and notifies
        // observers and audits only when the name actually differs.
        updateUserFriendlyName_aroundBody8(this, authenticatedUser, systemUserId, friendlyName);
    }

    /**
     * Updates a user email.
     *
     * @param authenticatedUser an authenticated system user
     * @param systemUserId the target user's system user id
     * @param email the new email
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateUserEmail(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId, String email) {
        // Delegates to the static helper, which compares emails ignoring case, so a change of
        // letter case alone is not applied.
        updateUserEmail_aroundBody10(this, authenticatedUser, systemUserId, email);
    }

    /**
     * Updates a user name and email.
     *
     * @param authenticatedUser an authenticated system user
     * @param systemUserId the target user's system user id
     * @param name the new name (also set as email)
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateUserNameAndEmail(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId, String name) {
        // Delegates to the static helper, which only the service process user may call and which
        // sets the email to the lower-cased name.
        updateUserNameAndEmail_aroundBody12(this, authenticatedUser, systemUserId, name);
    }

    /**
     * Updates a user state.
     *
     * @param authenticatedUser an authenticated system user
     * @param systemUserId the target user's system user id
     * @param newState the target state
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateUserState(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId,
            ISystemUser.State newState) {
        // Delegates to the static helper, which also keeps the activation timestamp consistent
        // with the new state.
        updateUserState_aroundBody14(this, authenticatedUser, systemUserId, newState);
    }

    /**
     * Deletes a group.
     *
     * @param authenticatedUser an authenticated system user
     * @param groupId the id of the group to remove
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void deleteGroup(IAuthenticatedUser authenticatedUser, int groupId) {
        // Delegates to the static helper, which wraps the deletion in a GROUP_DELETE_EVENT audit
        // keyed by groupId.
        deleteGroup_aroundBody16(this, authenticatedUser, groupId);
    }

    /**
     * Deletes a group without the "Read_Write" mode check. Callers must ensure appropriate checks for the
     * environment BEFORE invoking this method.
     *
     * @param authenticatedUser an authenticated system user
     * @param groupId the id of the group to remove
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void deleteGroupInternal(IAuthenticatedUser authenticatedUser, int groupId) {
        // Delegates to the static helper. Its only check is that the caller is the service process
        // user, and an unknown group id is ignored without error.
        deleteGroupInternal_aroundBody18(this, authenticatedUser, groupId);
    }

    /**
     * Updates the name for a group.
     *
     * @param authenticatedUser an authenticated system user
     * @param groupId the id of the group
     * @param groupName the new name
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateGroupName(IAuthenticatedUser authenticatedUser, int groupId, String groupName) {
        // Requires an admin actor; finding and renaming the group are left to the internal group
        // actions with a fresh tracker.
        updateGroupName_aroundBody20(this, authenticatedUser, groupId, groupName);
    }

    /**
     * Updates the groups a user is part of.
     *
     * @param authenticatedUser an authenticated system user
     * @param systemUserIdSet set of users to update
     * @param addToGroupIdSet set of groups to add the user to
     * @param removeFromGroupIdSet set of groups to remove the user from
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateUsersGroupMembership(
            IAuthenticatedUser authenticatedUser,
            Set<Integer> systemUserIdSet,
            Set<Integer> addToGroupIdSet,
            Set<Integer> removeFromGroupIdSet) {
        // Delegates to the static helper, which validates the id sets and runs the membership
        // changes under a bulk-indexing tracker that is closed at the end.
        updateUsersGroupMembership_aroundBody22(this, authenticatedUser, systemUserIdSet, addToGroupIdSet,
                removeFromGroupIdSet);
    }

    /**
     * Update the password of a user whose password expired and needs to be reset.
     *
     * @param username the username
     * @param newEncryptedPassword the new password
     * @param oldEncryptedPassword the old password
     * @param keyId the id of the encryption key
     *
     * @throws MissingDataException If no system user could be found for the given username.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateExpiredPassword(String username, String newEncryptedPassword, String oldEncryptedPassword,
                                      String keyId) {
        // Delegates to the static helper, which acts as the service process user and passes true,
        // so the old password is always verified on this path.
        updateExpiredPassword_aroundBody24(this, username, newEncryptedPassword, oldEncryptedPassword, keyId);
    }

    /**
     * Update the password of the user with the given systemUserId.
     *
     * @param authenticatedUser the user making the request
     * @param systemUserId the target user's system user id
     * @param newEncryptedPassword the new encrypted password
     * @param oldEncryptedPassword the current encrypted password
     * @param keyId the id of the encryption key
     *
     * @throws InvalidParameterException If the keyId is unknown or wrong for this session.
     * @throws InvalidPasswordException If the old password is wrong.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updatePassword(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId,
                               String newEncryptedPassword, String oldEncryptedPassword, String keyId) {
        // Delegates to the static helper, which verifies the old password only when the actor is
        // changing their own password.
        updatePassword_aroundBody26(this, authenticatedUser, systemUserId, newEncryptedPassword,
                oldEncryptedPassword, keyId);
    }

    /**
     * Order matters here. Permission checks run first, then the target must exist, then the old
     * password is decrypted and verified, and only after that is the new password decrypted and
     * stored. Any MissingDataException from the session service inside the try becomes the generic
     * keyId error.
     */
    private void updatePasswordInternal(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId,
            String newEncryptedPassword, String oldEncryptedPassword, String keyId, boolean shouldCheckOldPassword) {
        m_permissionHelper.verifyIsLocalAuth();
        m_permissionHelper.verifyCanChangePassword(authenticatedUser, systemUserId);

        SystemUser systemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);

        try {
            if (shouldCheckOldPassword) {
                // The old password is decrypted with false so the key survives; the same keyId
                // must still decrypt the new password just below.
                String oldPassword = m_sessionService.decrypt(keyId, oldEncryptedPassword, false);
                // This check runs through verifySystemUsersCurrentPassword, so a wrong old
                // password also counts toward rate limiting, and a blocked account is refused
                // before comparison.
                if (!verifySystemUsersCurrentPassword(systemUserId, oldPassword)) {
                    throw new InvalidPasswordException();
                }

            }

            // Decrypting with true removes the key afterwards, so one keyId serves a single
            // password change.
            final String newPassword = m_sessionService.decrypt(keyId, newEncryptedPassword, true);
            boolean changed = m_internalUserActions.updateSystemUserPassword(systemUser, newPassword);

            // A false result means the stored password did not change. It is audited only on
            // change; with password expiration enabled an unchanged password is rejected as
            // PASSWORD_NOT_UPDATED, otherwise the call ends quietly.
            if (changed) {
                m_userAuditingService.auditUpdateSystemUserPassword(
                        authenticatedUser.getUserId(), SystemUserImpl.getISystemUser(systemUser));
            } else if(m_localAuthenticationConfiguration.isPasswordExpirationFeatureEnabled()) {
                throw new InvalidParameterException(UserErrorCode.PASSWORD_NOT_UPDATED, "The password was not updated");
            }
        } catch (MissingDataException e) {
            // The error is generic: an unknown keyId and a wrong one are reported alike.
            throw new InvalidParameterException(CommonErrorCode.ENCRYPTION_TOKEN_NOT_FOUND, "Unknown or wrong keyId");
        }
    }

    /**
     * With rate limiting enabled, a blocked or locked-out account is refused before the password
     * is compared. The checked exceptions are rethrown as PermissionDeniedException carrying their
     * error code. Every completed comparison is then reported as a success or failure before its
     * result is returned.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
	public boolean verifySystemUsersCurrentPassword(SystemUserId systemUserId, String plaintextPassword) {
        SystemUser systemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);
        if (m_localAuthenticationConfiguration.isRateLimitingFeatureEnabled()) {
            try {
                verifyAccountIsNotBlocked(systemUser);
                verifyAccountIsNotInLockOutPeriod(systemUser);
            } catch (PasswordValidationAccountBlockedException | PasswordValidationRateLimitingException e) {
                throw new PermissionDeniedException(e.getErrorCode(), e);
            }
        }

        // The comparison happens only after the lockout checks pass, so a locked account never
        // reaches the credential check.
        boolean isPasswordCorrect = m_systemUserPasswordHelper.validatePassword(plaintextPassword, systemUser);
		reportCurrentPasswordVerificationAttempt(systemUser, isPasswordCorrect);
        return isPasswordCorrect;
	}

    /**
     * An account counts as blocked only when the maximum-attempts feature is on and the failure
     * count has reached the limit. Example: with a limit of 5, a user with 5 recorded failures is
     * refused, because 5 >= 5.
     */
    private void verifyAccountIsNotBlocked(SystemUser user) {
        if (m_localAuthenticationConfiguration.isMaxLoginAttemptsEnabled() &&
                user.getFailedLoginAttempts() >= m_localAuthenticationConfiguration.getMaxLoginAttempts()) {
            m_logger.info("User " + user.getName() + " attempted to verify the password but the account is blocked.");
            throw new PasswordValidationAccountBlockedException();
        }
    }

    /**
     * The rate limiting service decides from the last failed login time and the failure count.
     * When it refuses, the next allowed time is only logged, falling back to the current time if
     * none can be computed, and the check fails.
     */
    private void verifyAccountIsNotInLockOutPeriod(SystemUser user) {
        if (!m_rateLimitingService.shouldProcessRequest(user.getLastFailedLogin(), user.getFailedLoginAttempts())) {
            Optional<Date> nextAttempt = m_rateLimitingService.calculateNextAttempt(
                    user.getLastFailedLogin(), user.getFailedLoginAttempts());
            m_logger.info("User " + user.getName() + " attempted to verify the password too frequently and the " +
                    "attempt was rejected. It will be locked out until " + nextAttempt.orElse(new Date()));
            throw new PasswordValidationRateLimitingException();
        }
    }

    /**
     * Every failed check is logged, whatever the configuration. Success and failure are recorded
     * on the user through the internal actions only when rate limiting is enabled.
     */
    private void reportCurrentPasswordVerificationAttempt(SystemUser systemUser, boolean passwordWasCorrect) {
        if (!passwordWasCorrect) {
            m_logger.info("Local authentication failed for user " + systemUser.getName() + ".");
        }

        if (m_localAuthenticationConfiguration.isRateLimitingFeatureEnabled()) {
            if (passwordWasCorrect) {
                m_internalUserActions.reportSuccessfulPasswordAttempt(systemUser);
            } else {
                m_internalUserActions.reportFailedPasswordAttempt(systemUser);
            }
        }
    }

    /**
     * Forces a user to change their password at the next login.
     * Requires System Admin
     *
     * This method can work across multiple sites. It does not limit the username to a given site.
     *
     *  @param requestingUser     authenticated user making the request
     *  @param systemUserId   target user id
     *
     *  @return the outcome of the action
     */
    @Transactional(rollbackFor=Exception.class, propagation = Propagation.REQUIRED)
    public UserActionResultCode forcePasswordUpdate(IAuthenticatedUser requestingUser,
                                                    SystemUserId systemUserId) {

        // System admins may force a password change on any system user, whatever site the user
        // belongs to. The shared private overload flags the user and audits.
        m_permissionHelper.verifyActorIsSystemAdmin(requestingUser,
                "Force Password Update for System User");

        SystemUser systemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);

        return forcePasswordUpdate(requestingUser, systemUser);
    }

    /**
     * Forces a site user to change their password at the next login.
     * Requires Site Admin
     *
     *  @param requestingUser     authenticated user making the request
     *  @param siteUserId   target site user id
     *
     *  @return the outcome of the action
     */
    @Transactional(rollbackFor=Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public UserActionResultCode forcePasswordUpdateOnSiteUser(IAuthenticatedUser requestingUser, Integer siteUserId) {
        // The site-level variant exists only when password expiration is enabled, and requires
        // just site-user management rights.
        if (!m_localAuthenticationConfiguration.isPasswordExpirationFeatureEnabled()) {
            throw new FeatureNotEnabledException("LocalAuthPasswordExpiration");
        }
        m_permissionHelper.verifyCanManageSiteUsers(requestingUser, "forcePasswordUpdate");
        // The lookup takes the actor, so the target is a site user found on the actor's side
        // rather than any system user.
        User siteUser = m_internalUserActions.findSiteUserOrFail(requestingUser, siteUserId);
        return forcePasswordUpdate(requestingUser, siteUser.getSystemUser());
    }

    /**
     * Audits and returns USER_FORCED_PASSWORD_UPDATE only when the internal action reports that it
     * changed something; otherwise NO_CHANGE is returned and nothing is audited.
     */
    private UserActionResultCode forcePasswordUpdate(IAuthenticatedUser requestingUser, SystemUser systemUser) {
        boolean didForcePasswordUpdate = m_internalUserActions.forcePasswordUpdate(systemUser);

        if (didForcePasswordUpdate) {
            m_userAuditingService.auditUpdateSystemUserForcePasswordUpdate(
                    requestingUser.getUserId(), SystemUserImpl.getISystemUser(systemUser));

            return UserActionResultCode.USER_FORCED_PASSWORD_UPDATE;
        } else {
            return UserActionResultCode.NO_CHANGE;
        }
    }

    /**
     * Resets the login rate limiting
     * Requires System Admin
     *
     * @param requestingUser     authenticated user making the request
     * @param systemUserId   target user id
     *
     * @return the outcome of the action
     */
    @Transactional(rollbackFor=Exception.class, propagation = Propagation.REQUIRED)
    public UserActionResultCode resetLoginRateLimiting(IAuthenticatedUser requestingUser, SystemUserId systemUserId) {
        // System admin only. After the lookup it repeats the private overload's logic inline:
        // audit and USER_RESET_LOGIN_RATE_LIMITING when something was reset, NO_CHANGE otherwise.
        m_permissionHelper.verifyActorIsSystemAdmin(requestingUser, "Reset login rate limiting");

        SystemUser systemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);

        if (m_internalUserActions.resetLoginRateLimiting(systemUser)) {
            m_userAuditingService.auditUpdateSystemUserResetLoginRateLimiting(
                    requestingUser.getUserId(), SystemUserImpl.getISystemUser(systemUser));

            return UserActionResultCode.USER_RESET_LOGIN_RATE_LIMITING;
        } else {
            return UserActionResultCode.NO_CHANGE;
        }
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public UserActionResultCode resetLoginRateLimitingOnSiteUser(IAuthenticatedUser requestingUser,
                                                                 Integer siteUserId) {
        // Refused with FeatureNotEnabledException unless rate limiting is on; then a site-user
        // manager may reset a user found through the actor's site lookup.
        if (!m_localAuthenticationConfiguration.isRateLimitingFeatureEnabled()) {
            throw new FeatureNotEnabledException("LocalAuthLoginRateLimiting");
        }
        m_permissionHelper.verifyCanManageSiteUsers(requestingUser, "resetLoginRateLimiting");
        User siteUser = m_internalUserActions.findSiteUserOrFail(requestingUser, siteUserId);
        return resetLoginRateLimiting(requestingUser, siteUser.getSystemUser());
    }

    /**
     * Shared by the site-level entry point: the reset is audited against the requesting user only
     * when the internal action reports a change.
     */
    private UserActionResultCode resetLoginRateLimiting(IAuthenticatedUser requestingUser, SystemUser systemUser)
    {
        boolean didResetLoginRateLimiting = m_internalUserActions.resetLoginRateLimiting(systemUser);

        if (didResetLoginRateLimiting)
        {
            m_userAuditingService.auditUpdateSystemUserResetLoginRateLimiting(requestingUser.getUserId(),
                    SystemUserImpl.getISystemUser(systemUser));

            return UserActionResultCode.USER_RESET_LOGIN_RATE_LIMITING;
        }
        else
        {
            return UserActionResultCode.NO_CHANGE;
        }
    }

    /**
     * Looks the user up in the local domain as the service process user. An unknown name gets the
     * current time, the same answer given to an existing user who may try again now.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public Date getNextPasswordValidationAttemptDate(String username) {
        if (!m_localAuthenticationConfiguration.isRateLimitingFeatureEnabled()) {
            throw new FeatureNotEnabledException("LocalAuthLoginRateLimiting");
        }
        m_permissionHelper.verifyIsLocalAuth();
        IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        ISystemUser systemUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> {
            // getSystemUser is called with false for the identity-matching flag, so this lookup
            // always goes by domain and name, whatever the server's identity mode.
            SystemUser systemUserEntity = getSystemUser(serviceProcessUser, m_domainDao.getLocalDomain().getName(), username, null, false);
            return systemUserEntity == null ? null : SystemUserImpl.getISystemUser(systemUserEntity);
        });
        if (systemUser == null) {
            return new Date();
        }
        // calculateNextAttempt may return an empty Optional, which maps to the current time.
        return m_rateLimitingService.calculateNextAttempt(systemUser.getLastFailedLogin(), systemUser.getFailedLoginAttempts()).orElse(new Date());
    }

    /**
     * Needs the right to update site roles and a target found on the actor's site. Guest and
     * system-admin targets are refused, and when the role is unchanged the method returns
     * NO_CHANGE without touching anything.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
	public UserActionResultCode updateUserSiteRole(IAuthenticatedUser authUser, int userId, SiteRole siteRole, SiteRoleChangeReason siteRoleChangeReason){
        m_permissionHelper.verifyCanUpdateSiteRole(authUser);

        User userEntity = m_internalUserActions.findSiteUserOrFail(authUser, userId);

        // A site admin may change their own site role as long as the new role is still a site admin role.
        boolean isAllowedSelfConversion = authUser.isSiteAdmin() && siteRole.isSiteAdmin();
        // Example: a site admin moving a user to another site-admin role skips the self check; a
        // site admin targeting themselves with a non-admin role fails it.
        if (!isAllowedSelfConversion) {
            m_permissionHelper.verifyTargetUserIsNotSelf(authUser, userEntity);
        }
        m_permissionHelper.verifyTargetUserIsNotGuest(userEntity);
        m_permissionHelper.verifyTargetUserIsNotSystemAdmin(userEntity);

        IUser targetUser = UserImpl.getIUser(userEntity);

        // The comparison goes through the IUser view; only a different role gets a tracker and a
        // change with the supplied reason.
        if (!targetUser.getSiteRole().equals(siteRole)) {
            // update role
            IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
            return m_internalUserActions.setUserSiteRole(tracker, authUser, userEntity, siteRole, siteRoleChangeReason);

        } else {
            return UserActionResultCode.NO_CHANGE;
        }
	}

    /**
     * Update a User's Site Role in its own transaction.
     *
     * @param authenticatedUser The current authenticated user performing the update.
     * @param userId The ID of the User whose Site Role will be updated.
     * @param siteRole The new Site Role the provided User should have.
     * @param siteNamespace The full URL namespace for the Site the provided User browses to log in to Tableau.
     * @param auditingUserId The ID of the user that should be used as the 'doer' in auditing logic.
     * @return The IUser after the update process.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
	public IUser updateUserSiteRoleWithNewTransaction(IAuthenticatedUser authUser, int userId, String siteUrlNamespace, SystemUserId systemUserId, SiteRole siteRole, int auditingUserId){
        // Propagation REQUIRES_NEW suspends any caller transaction, so this role change commits or
        // rolls back on its own. The change reason is always LOGIN.
        updateUserSiteRole(authUser, userId, siteRole, SiteRoleChangeReason.LOGIN);
        // The updated site user is read back by site namespace and system user id, with
        // limited-visibility exceptions passed through CheckedExceptionHandler.
        return CheckedExceptionHandler.wrapUserVisibilityException(() -> getSiteUserForRoleUpdate(authUser, siteUrlNamespace, systemUserId));
	}

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public void updateGroupMinimumSiteRole(IAuthenticatedUser authUser, int groupId,
            SiteRole minimumSiteRole, GrantLicenseMode grantLicenseMode) {
        // Only site-user management rights are checked here. Finding the group and applying the
        // role and grantLicenseMode happen in the internal group actions with a fresh tracker.
        m_permissionHelper.verifyCanManageSiteUsers(authUser, "update group minimum site role");

        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        m_internalGroupActions.updateGroupMinimumSiteRole(tracker, authUser, groupId, minimumSiteRole, grantLicenseMode);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public Collection<IUpdateSiteMembershipOperationResult> updateServerUserSiteMembership(
            IAuthenticatedUser authenticatedUser,
            SystemUserId systemUserId,
            Map<Integer, SiteRole> addToSiteRoles,
            Set<Integer> removeFromSiteIds)
    {
        // Thin transactional entry; the same internal method also backs
        // updateServerUserSiteMembershipAction.
        return updateServerUsersSiteMembershipInternal(authenticatedUser, systemUserId, addToSiteRoles, removeFromSiteIds);
    }

    /**
     * Adds or updates site memberships first and removes memberships second, collecting one result
     * per touched site. Example: addToSiteRoles {2 → A, 5 → B} with removeFromSiteIds {9} yields
     * results for sites 2 and 5 from the add loop, then for 9 if the user belongs there.
     */
    private Collection<IUpdateSiteMembershipOperationResult> updateServerUsersSiteMembershipInternal(
            IAuthenticatedUser authenticatedUser,
            SystemUserId systemUserId,
            Map<Integer, SiteRole> addToSiteRoles,
            Set<Integer> removeFromSiteIds)
    {
        m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "update user site membership");

        // The key set is a live view of the map and is used both for the overlap test and for the
        // site-id validation.
        Set<Integer> addToSiteIds = addToSiteRoles.keySet();

        // The emptiness tests only skip the intersection when it cannot matter. Any shared id,
        // such as site 4 in both collections, throws USER_OVERLAPPED_SITEID_IN_UPDATE before any
        // change.
        if (!addToSiteRoles.isEmpty() && !removeFromSiteIds.isEmpty() && !Sets.intersection(removeFromSiteIds, addToSiteIds).isEmpty())
        {
            throw new InvalidParameterException(UserErrorCode.USER_OVERLAPPED_SITEID_IN_UPDATE, "Overlapping site ID in addToSiteRoles and removeFromSiteIds");
        }

        // Every referenced site id, added or removed, is validated in one call before the target
        // user is even loaded.
        m_siteService.verifySiteIds(authenticatedUser, Sets.union(removeFromSiteIds, addToSiteIds));
        SystemUser systemUserEntity = m_internalUserActions.findSystemUserOrFail(systemUserId);
        m_permissionHelper.verifyTargetUserIsNotGuest(systemUserEntity);
        // System admin targets are refused here, so this path only handles ordinary server users.
        m_permissionHelper.verifyTargetUserIsNotSystemAdmin(systemUserEntity);

        Collection<IUpdateSiteMembershipOperationResult> result = new ArrayList<>();

        if (!addToSiteIds.isEmpty())
        {
            // Existing memberships for the requested sites come from one cross-site query keyed by
            // site id. Each requested site is then either updated in place or newly joined.
            Map<Integer, User> siteUsersToUpdate = getAffectedSitesUserMap(systemUserId, addToSiteIds);
            IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
            for (Map.Entry<Integer, SiteRole> siteToAddOrUpdate : addToSiteRoles.entrySet())
            {
                EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
                int siteId = siteToAddOrUpdate.getKey();
                SiteRole siteRole = siteToAddOrUpdate.getValue();

                // Guest cannot be added to a site. A GUEST entry throws mid-loop, ending the call
                // even if earlier entries were already applied.
                if (siteRole == SiteRole.GUEST)
                {
                    throw new ForbiddenOperationException(UserErrorCode.USER_NOT_SUPPORTED_GUEST_OPERATION, "add to site");
                }

                // The single-site check runs on every entry with the full add and remove sets, so
                // it gives the same outcome each time.
                ensureSiteSamlUserHasOnlyOneSite(authenticatedUser, systemUserEntity, removeFromSiteIds, addToSiteIds);

                User siteUser = siteUsersToUpdate.get(siteId);
                if (siteUser != null)
                {
                    // An existing member whose role already matches adds no code, so that site's
                    // result carries an empty set.
                    if (!UserImpl.getIUser(siteUser).getSiteRole().equals(siteRole))
                    {
                        UserActionResultCode changeSiteRoleresult = m_internalUserActions.tryUpdateUserSiteRole(tracker,
                            authenticatedUser,
                            siteUser,
                            siteRole,
                            SiteRoleChangeReason.UPDATE_USER_ACTION);

                        actionResults.add(changeSiteRoleresult);
                    }
                }
                else
                {
                    // A new membership is created with the requested role, and the internal action
                    // records its own codes in actionResults.
                    siteUser = m_internalUserActions.addUserToSite(tracker, authenticatedUser, siteId, systemUserEntity, siteRole, actionResults);
                }
                // The site id is read from the site user returned or updated, so each result names
                // the membership actually touched.
                result.add(new UpdateSiteMembershipOperationResult(siteUser.getSiteId(), actionResults));
            }
        }

        if (!removeFromSiteIds.isEmpty())
        {
            // Only sites where the user is really a member are processed; ids in removeFromSiteIds
            // without a membership produce no result.
            Map<Integer, User> siteUsersToRemove = getAffectedSitesUserMap(systemUserId, removeFromSiteIds);
            IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

            for (User userToRemove : siteUsersToRemove.values())
            {
                EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

                // Each removal gets its own USER_REMOVE_EVENT carrying the site user id and the
                // role the user had before removal.
                UserChangeAuditEventDataBuilder auditEventDataBuilder =
                        new UserChangeAuditEventDataBuilder(UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
                auditEventDataBuilder.withUserId(userToRemove.getId());
                auditEventDataBuilder.withSiteRole(userToRemove.getSiteRole().getStrIdentifier());
                AuditHistoryEventWrapper auditEventWrapper =
                    new AuditHistoryEventWrapper(authenticatedUser, auditEventDataBuilder, m_userChangeAuditEventHelpers);

                auditEventWrapper.audit(() -> {
                    m_deleteUserLogic.removeNonSystemAdminFromSite(tracker, authenticatedUser, userToRemove, actionResults, true);
                    return null;
                });

                result.add(new UpdateSiteMembershipOperationResult(userToRemove.getSiteId(), actionResults));
            }
        }

        return result;
    }

    /**
     * Applies only when the user's single current membership uses a site-specific auth setting,
     * i.e. not DEFAULT or TABID_WITH_MFA. The current site plus the additions minus the removals
     * must leave at most one site. Example: current {3}, add {5}, remove {3} leaves {5} and
     * passes; add {5} without removal leaves {3, 5} and throws.
     */
    private void ensureSiteSamlUserHasOnlyOneSite(IAuthenticatedUser authenticatedUser,
                                                         SystemUser systemUserEntity,
                                                         Set<Integer> removeFromSiteIds,
                                                         Set<Integer> addToSiteIds)
    {
        SiteUserAuthSetting authSetting = getUniqueAuthSetting(systemUserEntity.getUsers(), systemUserEntity.getName());
        if (SiteUserAuthSetting.DEFAULT.equals(authSetting) || SiteUserAuthSetting.TABID_WITH_MFA.equals(authSetting))
        {
            return;
        }

        // Reading the first membership is safe here: getUniqueAuthSetting returns a non-default
        // setting only for a user with exactly one membership.
        Integer existingSiteId = systemUserEntity.getUsers().get(0).getSiteId();
        Set<Integer> siteIdsToBeAddedAndRemoved = new HashSet<>();
        siteIdsToBeAddedAndRemoved.add(existingSiteId);
        siteIdsToBeAddedAndRemoved.addAll(addToSiteIds);
        siteIdsToBeAddedAndRemoved.removeAll(removeFromSiteIds);

        m_logger.debug(String.format("SiteSAML User \"%s\" is adding/removing site membership for the following site Id(s) : %s",
                        systemUserEntity.getName(), siteIdsToBeAddedAndRemoved.isEmpty() ? "[]" : siteIdsToBeAddedAndRemoved.toString()));

        // Users with a site-specific auth setting may belong to at most one site
        if (siteIdsToBeAddedAndRemoved.size() > 1)
        {
            throw new InvalidParameterException(UserErrorCode.USER_ALREADY_EXISTS,
                    "SiteSAML user '" + systemUserEntity.getName() + "' cannot be a member of more "
                            + "than one site.");
        }
    }

    /**
     * Package-visible helper. The unchecked cast is needed because the cross-site handler returns
     * an untyped result. It builds a site id → site user map; if the DAO returned two rows for one
     * site, the later row wins.
     */
    @SuppressWarnings("unchecked")
    Map<Integer, User> getAffectedSitesUserMap(final SystemUserId systemUserId, Set<Integer> requestedSiteIds)
    {
        final List<User> currentSiteUsers = (List<User>)m_crossSiteQueryHandler.makeCrossSiteQuery(
                "Operating on server users page",
                () -> {
                    return m_userDao.findBySystemUserIdAndSiteIds(systemUserId, requestedSiteIds);
                });
        Map<Integer, User> existingSiteUsers = Maps.newHashMapWithExpectedSize(currentSiteUsers.size());
        for (User currentUser: currentSiteUsers)
        {
            existingSiteUsers.put(currentUser.getSiteId(), currentUser);
        }
        return existingSiteUsers;
    }

    /**
     * Creates an active local system user with no site membership. The identity UUID is registered
     * before the user exists and linked afterwards only when legacy identity matching is disabled,
     * which also adds SYSTEM_USER_IDENTITY_CREATED.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
	public ISystemUserOperationResult createLocalSystemUser(IAuthenticatedUser actor, String username, String displayName,
			String email, String encryptedPassword, String keyId) {
        m_permissionHelper.verifyIsLocalAuth();
        m_permissionHelper.verifyCanCreateUnassociatedSystemUsers(actor);

        // Decrypted only after the local-auth and permission checks pass. An empty encrypted
        // password yields a null password rather than an error.
        String decryptedPassword = getDecryptedPassword(encryptedPassword, keyId);

		EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

        boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();

        // Uses the identity store named default. With legacy matching on this returns null and no
        // identity is created or linked.
        UUID identityUuid = registerIdentityUuid(actor, username, "default", Optional.empty(), isLegacyIdentityMatchingDisabled);

        // The true argument sits where createLocalUserInternal passes its computed activation
        // flag, so users created here are always active.
        SystemUser systemUserEntity = m_internalUserActions.createSystemUserInternal(tracker, actor, username, displayName,
                                                              email, m_domainDao.getLocalDomain(), decryptedPassword, true, null);
		actionResults.add(UserActionResultCode.SYSTEM_USER_CREATED);

		if (isLegacyIdentityMatchingDisabled) {
            m_internalUserActions.createSystemUserIdentity(tracker, actor, systemUserEntity, identityUuid);
            actionResults.add(UserActionResultCode.SYSTEM_USER_IDENTITY_CREATED);
        }

		return new SystemUserOperationResult(SystemUserImpl.getISystemUser(systemUserEntity),
				actionResults);
	}

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public IUserOperationResult createLocalUser(IAuthenticatedUser authUser, String username, String displayName,
                                                String email, String encryptedPassword, String keyId,
                                                SiteRole initialSiteRole, Boolean admin, Boolean activate) {
        // Pre-checks run before decryption, so a caller without rights, or one passing both
        // siteRole and admin, fails without consuming the one-time key.
        createLocalUserPreCheck(authUser, initialSiteRole, admin);

        String decryptedPassword = getDecryptedPassword(encryptedPassword, keyId);

        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        return createLocalUserInternal(tracker, authUser, username, displayName, email, decryptedPassword,
                initialSiteRole, admin, activate);
    }

    /**
     * Delegates with a null password, so a brand-new user is created without one, and an existing
     * system user keeps its password.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public IUserOperationResult createOrAddLocalUser(IAuthenticatedUser authUser, String username, SiteRole initialSiteRole) {
        return createOrAddLocalUser(authUser, username, null, initialSiteRole);
    }

    /**
     * checkUserName decides the branch. An existing visible member of this site is refused; an
     * existing system user is added to this site, with its password replaced when one is given; an
     * unknown name creates a new local user. On this path the password is used as given, without
     * decryption.
     */
    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "legacy code")
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public IUserOperationResult createOrAddLocalUser(IAuthenticatedUser authUser, String username, String password, SiteRole initialSiteRole) {
        // admin is always null here, so only the local-auth, permission and guest-role checks
        // apply.
        createLocalUserPreCheck(authUser, initialSiteRole, null);

        final UserNameCheckResult siteUser = checkUserName(authUser, username);
        switch (siteUser.getScope()) {
            case SITE:
                throw new AlreadyExistsException(UserErrorCode.USER_ALREADY_EXISTS, String.format("User %s already exists on site id %d",
                        username, authUser.getSiteId()));
            case SERVER: {
                m_logger.debug(String.format("System user already exists for user %s, creating site user on site id %d.",
                        username, authUser.getSiteId()));
                // addUserToSite repeats the site-user management check and resolves the same name
                // again before joining the site.
                IUserOperationResult userOperationResult = addUserToSite(authUser, username, initialSiteRole);
                // The replacement password is applied to the existing system user without an
                // old-password check and is audited only if it changed.
                if (password != null) {
                    updatePassword(authUser, userOperationResult.getUser().getSystemUser().getSystemUserId(), password);
                }
                return userOperationResult;
            }
            default:
                m_logger.debug(String.format("Adding new user %s to site id %d.", username, authUser.getSiteId()));
                IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
                // Covers Scope.NONE. The user name doubles as the friendly name, no email is set,
                // and the null activate flag makes the user active.
                return createLocalUserInternal(tracker, authUser, username, username, null, password, initialSiteRole, null, null);
        }
    }

    /**
     * Sets the password without any permission or old-password check of its own. Its two callers
     * run createLocalUserPreCheck or reset-token validation first. It audits only when the stored
     * password changed.
     */
    private void updatePassword(IAuthenticatedUser actor, SystemUserId systemUserId, String newDecryptedPassword)
    {
        SystemUser systemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);

        m_logger.debug(String.format("Updating password for user with Id %s.", systemUserId));
        final boolean changed = m_internalUserActions.updateSystemUserPassword(systemUser, newDecryptedPassword);
        if (changed)
        {
            m_userAuditingService.auditUpdateSystemUserPassword(actor.getUserId(), SystemUserImpl.getISystemUser(systemUser));
        }
    }

    /**
     * Requires local auth and site-user management rights. siteRole and fullAdmin are mutually
     * exclusive, either alone is accepted, and a GUEST role is refused.
     */
    private void createLocalUserPreCheck(IAuthenticatedUser authenticatedUser, SiteRole siteRole, Boolean fullAdmin)
    {
        m_permissionHelper.verifyIsLocalAuth();
        m_permissionHelper.verifyCanManageSiteUsers(authenticatedUser, "create local user");
        if ((siteRole != null) && (fullAdmin != null))
        {
            throw new InvalidParameterException(CommonErrorCode.MUTUALLY_EXCLUSIVE_PARAMETERS_SPECIFIED, "siteRole and admin");
        }
        if ((siteRole != null) && (siteRole == SiteRole.GUEST))
        {
            throw new ForbiddenOperationException(UserErrorCode.USER_NOT_SUPPORTED_GUEST_OPERATION, "create guest user");
        }
    }

    /**
     * Builds the whole local user under one USER_CREATE_EVENT audit: the system user, an optional
     * identity link, an unlicensed site user on the actor's site, then either promotion to system
     * admin or the requested role. Observers are told after commit, and the creation is also
     * audited directly.
     */
    private IUserOperationResult createLocalUserInternal(IPendingItemsTracker pendingItemsTracker,
            IAuthenticatedUser authUser, String userName, String friendlyName, String email,
            String decryptedPassword, SiteRole siteRole, Boolean isSystemAdmin,
            Boolean shouldActivateUser) {
        EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
        UserChangeAuditEventDataBuilder auditEventDataBuilder = new UserChangeAuditEventDataBuilder(
                UserChangeAuditEventData.UserAuditEventType.USER_CREATE_EVENT);
        // Only the name, plus the role when given, is known before the lambda runs and creates the
        // user.
        auditEventDataBuilder.withUserName(userName);

        if (siteRole != null) {
            auditEventDataBuilder.withSiteRole(siteRole.getStrIdentifier());
        }

        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authUser,
                auditEventDataBuilder, m_userChangeAuditEventHelpers);
        return (IUserOperationResult) wrapper.audit(() -> {
            final boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration
                    .isLegacyIdentityMatchingDisabled();

            // With legacy matching on this stays null and is never used, because the identity link
            // below is skipped too.
            UUID identityUuid = registerIdentityUuid(authUser, userName, "default",
                    Optional.empty(), isLegacyIdentityMatchingDisabled);

            SystemUser systemUserEntity = m_internalUserActions.createSystemUserInternal(
                    pendingItemsTracker, authUser, userName, friendlyName, email,
                    m_domainDao.getLocalDomain(), decryptedPassword,
                    shouldActivateUser(shouldActivateUser), null);

            actionResults.add(UserActionResultCode.SYSTEM_USER_CREATED);

            if (isLegacyIdentityMatchingDisabled) {
                m_internalUserActions.createSystemUserIdentity(pendingItemsTracker, authUser,
                        systemUserEntity, identityUuid);

                actionResults.add(UserActionResultCode.SYSTEM_USER_IDENTITY_CREATED);
            }

            // The site user always starts unlicensed; a role other than UNLICENSED is applied
            // afterwards through tryUpdateUserSiteRole.
            User userEntity = m_internalUserActions.createSiteUserUnlicensed(pendingItemsTracker,
                    authUser, authUser.getSiteId(), systemUserEntity);

            actionResults.add(UserActionResultCode.SITE_USER_CREATED);

            // Promotion takes priority over the site role. createLocalUserPreCheck already forbids
            // passing both, but createOrAddLocalUser relies on its null admin.
            if (isSystemAdmin != null && isSystemAdmin.booleanValue()) {

                m_logger.debug(String.format(
                        "Promoting to system administrators a user with name %s.",
                        systemUserEntity.getName()));

                UserActionResultCode promotionResult = m_internalUserActions
                        .tryPromoteUserToSystemAdmin(pendingItemsTracker, authUser,
                                systemUserEntity);

                actionResults.add(promotionResult);
            } else if (siteRole != null && siteRole != SiteRole.UNLICENSED) {

                // Reached only for a role other than UNLICENSED, since an unlicensed user already
                // has the role the site user was created with.
                m_logger.debug(String.format("Updating user with name %s site role to %s.",
                        systemUserEntity.getName(), siteRole.getStrIdentifier()));

                UserActionResultCode roleChangeResult = m_internalUserActions.tryUpdateUserSiteRole(
                        pendingItemsTracker, authUser, userEntity, siteRole,
                        SiteRoleChangeReason.USER_CREATED);

                // A NO_CHANGE result is not recorded, so the returned codes list only changes that
                // happened.
                if (roleChangeResult != UserActionResultCode.NO_CHANGE) {
                    actionResults.add(roleChangeResult);
                }
            }

            // The site is loaded only to obtain its luid for the observer notification.
            ISite site = m_siteService.getSite(userEntity.getSiteId().intValue());

            m_observers.notifyObserversAfterTransactionCommit(
                    UserChangeMetadata.created().setActor(authUser)
                            .setNewUserState(
                                    m_internalUserActions.getUnmodifiableUser(userEntity))
                            .setSiteLuid(site.getLuid()));

            m_userAuditingService.auditCreateSiteUser(authUser.getUserId(),
                    UserImpl.getIUser(userEntity));

            return new UserOperationResult(UserImpl.getIUser(userEntity), actionResults);
        });

    }

    /**
     * Null and true both mean activate; only an explicit false creates an inactive user.
     */
    private boolean shouldActivateUser(Boolean shouldActivateUser) {
        if (shouldActivateUser == null || (shouldActivateUser != null && shouldActivateUser)) {
            return true;
        }

        return false;
    }

    /**
     * Create the initial local user.
     * <p/>
     * The caller *must* be a service process user.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUser createInitialLocalUser(IAuthenticatedUser serviceProcessUser, String username, String displayName,
                                        String encryptedPassword, String keyId) {
        // Only the service process user may create the initial user, and only with local auth. If
        // a matching system user already exists, the supplied password must match it; otherwise a
        // new active local user is created. Either way the returned site user comes from
        // createInitialUserForSystemUser.
        if (!serviceProcessUser.isServiceProcessUser()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Only a service process user can create the initial user.");
        }

        m_permissionHelper.verifyIsLocalAuth();

        // Passing false keeps the decryption key after use; unlike getDecryptedPassword, a missing
        // password or key throws here.
        String decryptedPassword = decryptPassword(encryptedPassword, keyId, false);

        Domain local = m_domainDao.getLocalDomain();

        boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();

        // With legacy matching on this is null, and getSystemUser then looks the user up by the
        // local domain's name and the user name instead.
        UUID identityUuid = registerIdentityUuid(serviceProcessUser, username, "default", Optional.empty(), isLegacyIdentityMatchingDisabled);

        // reuse an existing system user if one is already present
        SystemUser systemUserEntity = getSystemUser(serviceProcessUser, local.getName(), username, identityUuid, isLegacyIdentityMatchingDisabled);
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

        // A null result means no reusable system user, so one is created as active in the local
        // domain with no email.
        if (systemUserEntity == null) {
            systemUserEntity = m_internalUserActions.createSystemUserInternal(tracker, serviceProcessUser, username,
                    displayName,
                    null,
                    local,
                    decryptedPassword,
                    true,
                    null);

            if (isLegacyIdentityMatchingDisabled) {
                m_internalUserActions.createSystemUserIdentity(tracker, serviceProcessUser, systemUserEntity, identityUuid);
            }
        } else {
            // An existing account is reused only with its correct password; a mismatch throws
            // InvalidPasswordException instead of returning that user.
            if (!m_systemUserPasswordHelper.validatePassword(decryptedPassword, systemUserEntity)) {
                throw new InvalidPasswordException();
            }
        }

        return createInitialUserForSystemUser(tracker, serviceProcessUser, systemUserEntity);
    }

    /**
     * create the initial user from an external user
     *
     * @param serviceProcessUser must be a service process user
     * @param externalUser       the external user to create the initial user from
     * @return initial site user
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUser createInitialExternalUser(IAuthenticatedUser serviceProcessUser, IExternalUser externalUser) {
        // Only the service process user may call, and only with external auth. The external user
        // is mapped with UNLICENSED as its site role. With identity matching on, the domain is
        // first registered as a LOCAL identity store, and any failure becomes
        // CannotCreateInitialUserException. An existing system user is reused without a password
        // check.
        if (!serviceProcessUser.isServiceProcessUser()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Only a service process user can create the initial user.");
        }

        m_permissionHelper.verifyIsExternalAuth();

        UserActionParams newUsersData = UserActionParams.createFromExternalUser(externalUser, null, SiteRole.UNLICENSED);

        SystemUser systemUserEntity = null;

        String domain = newUsersData.getDomainName();
        String userName = newUsersData.getUserName();
        boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();

        if (isLegacyIdentityMatchingDisabled) {
            m_logger.debug("New Identity Mode enabled on server");
            try {
                // The domain name is passed both as the store's name and as its second argument.
                m_userIdentityService.registerIdentityStore(serviceProcessUser, IdentityStoreType.LOCAL, domain, domain);
            } catch (Exception e) {
                throw new CannotCreateInitialUserException(CommonErrorCode.CANNOT_CREATE_INITIAL_USER, "Failed to register identity store " + domain, e);
            }
        }

        // The external id, when present, is stored with a newly registered identity.
        UUID identityUuid = registerIdentityUuid(serviceProcessUser, userName, domain, Optional.ofNullable(newUsersData.getExternalId()), isLegacyIdentityMatchingDisabled);

        // reuse an existing system user if one is already present
        systemUserEntity = getSystemUser(serviceProcessUser, domain, userName, identityUuid, isLegacyIdentityMatchingDisabled);
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

        // Only a missing system user is created, in the external user's domain, with its display
        // name, email, external id and password.
        if (systemUserEntity == null) {
            systemUserEntity = m_internalUserActions.createSystemUserWithDomain(tracker, serviceProcessUser, domain,
                    userName, newUsersData.getDisplayName(), newUsersData.getEmail(),
                    newUsersData.getExternalId(), newUsersData.getPassword());

            if (isLegacyIdentityMatchingDisabled) {
                m_internalUserActions.createSystemUserIdentity(tracker, serviceProcessUser, systemUserEntity, identityUuid);
            }
        }

        return createInitialUserForSystemUser(tracker, serviceProcessUser, systemUserEntity);
    }

    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    @Override
	public ISystemUserOperationResult importSystemUserFromActiveDirectory(IAuthenticatedUser authUser, String possiblyQualifiedUsername) {
		// Finds the user in Active Directory, resolves or refreshes its identity UUID, then syncs
		// a system user that belongs to no site; the internal step does the permission checks.
		m_logger.debug("Syncing system user={}", possiblyQualifiedUsername);
		// An unknown user throws NotFoundException naming the domain-normalized user name.
		ILdapUser ldapUser = findLdapUserOrThrow(possiblyQualifiedUsername);
		UUID identityUuid = registerOrUpdateIdentityUuid(authUser, ldapUser);
		EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
        SystemUser systemUser = importSystemUserFromActiveDirectoryInternal(authUser, ldapUser, identityUuid, actionResults);
		return new SystemUserOperationResult(SystemUserImpl.getISystemUser(systemUser), actionResults);
	}

    /**
     * Delegates to the static overload of the same name, which needs Active Directory auth and the
     * right to create system users that belong to no site.
     */
    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    private SystemUser importSystemUserFromActiveDirectoryInternal(IAuthenticatedUser authUser,
            ILdapUser ldapUser, UUID identityUuid, EnumSet<UserActionResultCode> actionResults) {
        return importSystemUserFromActiveDirectoryInternal(this, authUser, ldapUser, identityUuid, actionResults);
    }

    /**
     * Delegates to the static overload below, which finds the AD user, resolves its identity and
     * syncs a site user on the actor's site.
     */
    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    @Override
    public IUserOperationResult importUserFromActiveDirectory(IAuthenticatedUser authUser,
            final String possiblyQualifiedUsername, SiteRole useRole, Boolean isSystemAdmin) {
        return importUserFromActiveDirectory(this, authUser, possiblyQualifiedUsername, useRole, isSystemAdmin);
    }

    /**
     * Delegates to the static overload, which checks permissions, syncs the site user and applies
     * an optional admin change.
     */
    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    private User importUserFromActiveDirectoryInternal(IAuthenticatedUser authUser,
            ILdapUser ldapUser, UUID identityUuid, SiteRole useRole, Boolean isSystemAdmin,
            EnumSet<UserActionResultCode> actionResults) {
        return importUserFromActiveDirectoryInternal(this, authUser, ldapUser, identityUuid, useRole,
                isSystemAdmin, actionResults);
    }

    /**
     * Delegates to the static importExternalUser, which syncs the user by email address with the
     * given site role and auth setting.
     */
    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    @Override
    public IUserOperationResult importExternalUser(IAuthenticatedUser authUser, String emailAddress,
            SiteRole useRole, SiteUserAuthSetting authSetting) {
        return importExternalUser(this, authUser, emailAddress, useRole, authSetting);
    }

    /**
     * Delegates to importExternalUserWithDetails, which syncs the user with the given external id,
     * domain and display name.
     */
    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    @Override
    public IUserOperationResult importExternalUser(IAuthenticatedUser actor, String emailAddress,
            SiteRole useRole, String externalId, String domain, String displayName) {
        return importExternalUserWithDetails(this, actor, emailAddress, useRole, externalId, domain, displayName);
    }

    /**
     * Splits the name into user and domain, using the configured default domain when none is
     * given. If that domain or nickname resolves, the canonical domain name is joined with the
     * user name; otherwise the input is returned unchanged.
     */
    public String constructFQDNForKnownDomain(String possiblyQualifiedUsername) {
        UserIdentity importUser = IdentityUtils.splitUsernameDomainString(possiblyQualifiedUsername,
                m_authenticationConfigService.getDefaultDomainName());
        IDomain domain = m_domainService.getDomainWithNicknameResolution(importUser.getDomain());
        if (domain == null) {
            return possiblyQualifiedUsername;
        }
        return UserUtils.constructFullyQualifiedName(domain.getName(), importUser.getUserName());
    }

    /**
     * Rewrites only the domain part of the name: a known nickname becomes the domain's real name,
     * and an unknown one is kept as written.
     */
    private String normalizeDomainNickname(final String possiblyQualifiedUsername) {
        return UserUtils.normalizeDomainString(possiblyQualifiedUsername, (originalDomain) -> {
            IDomain normalizedDomain = m_domainService.getDomainWithNicknameResolution(originalDomain);
            return normalizedDomain == null ? originalDomain : normalizedDomain.getName();
        });
    }

    /**
     * Builds a human readable summary for CSV import with line import
     * statistics and the details of at most 20 errors.
     *
     * @param importResult result of the CSV import
     * @param languageCode language of the summary
     * @return the localized summary
     */
    private String getHumanReadableCSVImportSummary(ImportFromCsvResult importResult,
            ILanguageCode languageCode) {

        // Error details are built first and added through the final %s of the format below.
        StringBuilder detailsString = new StringBuilder();
        if (!importResult.getErrors().isEmpty()) {
            detailsString.append(m_localizedStrings.get("importcsvsummary.error.details",
                    languageCode) + "\n");

            // Lists at most 20 errors, then adds the remaining-errors note and stops. Example:
            // with 25 errors, lines for the first 20 are written and the note stands in for the
            // other 5.
            int i = 0;
            for (final ImportFormCsvActionError err : importResult.getErrors()) {
                if (i == 20) {
                    detailsString.append(m_localizedStrings.get("importcsvsummary.remainingerror",
                            languageCode) + "\n");
                    break;
                }

                // Each error line is filled from the template with its line number, user name and
                // message.
                detailsString.append(m_localizedStrings.get("importcsvsummary.error.line",
                        languageCode, err.getLine(), err.getUserName(), err.getMessage()) + "\n");
                i++;
            }
        }

        // Processed, skipped, added and error counts each take one line; the added count is the
        // number of successful results. With no errors the details part is empty.
        return String.format(
                m_localizedStrings.get("importcsvsummary.line.processed", languageCode,
                        importResult.getProcessedLineCount()) + "\n"
                        + m_localizedStrings.get("importcsvsummary.line.skipped", languageCode,
                                importResult.getSkippedLineCount()) + "\n"
                        + m_localizedStrings.get("importcsvsummary.users.added.count", languageCode,
                                importResult.getResults().size()) + "\n"
                        + m_localizedStrings.get("importcsvsummary.errors.count", languageCode,
                                importResult.getErrors().size())
                        + "\n%s",
                detailsString.toString());
    }

    /**
     * Writes a JSON object with processedLineCount, skippedLineCount, a results array of
     * {username, line, codes} and an errors array of {username when present, line, errorCode,
     * message}. Any exception is only logged at debug level, and the method then returns an empty
     * string.
     */
    private String constructDetailedStatusViewModel(ImportFromCsvResult importResult) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        JsonFactory factory = new JsonFactory();
        try {
            JsonGenerator jGenerator = factory.createGenerator(stream);
            jGenerator.writeStartObject();

            jGenerator.writeObjectField("processedLineCount",
                    importResult.getProcessedLineCount());

            jGenerator.writeObjectField("skippedLineCount", importResult.getSkippedLineCount());

            jGenerator.writeFieldName("results");
            jGenerator.writeStartArray();
    
            for (ImportFormCsvActionResult actionResult : importResult.getResults()) {
                jGenerator.writeStartObject();
                jGenerator.writeObjectField("username", actionResult.getUserName());
                jGenerator.writeObjectField("line", actionResult.getLine());
                jGenerator.writeFieldName("codes");
                jGenerator.writeStartArray();
                for (UserActionResultCode resultCode : actionResult.getResultCodes()) {
                    // Codes are written as their numeric value field, not as enum names.
                    jGenerator.writeNumber(resultCode.value);
                }
                jGenerator.writeEndArray();
                jGenerator.writeEndObject();
            }
            jGenerator.writeEndArray();

            jGenerator.writeFieldName("errors");
            jGenerator.writeStartArray();
            for (ImportFormCsvActionError actionError : importResult.getErrors()) {
                jGenerator.writeStartObject();
                if (actionError.getUserName() != null) {
                    jGenerator.writeObjectField("username", actionError.getUserName());
                }
                jGenerator.writeObjectField("line", actionError.getLine());
                jGenerator.writeObjectField("errorCode", actionError.getErrorCode().getErrorCode());
                jGenerator.writeObjectField("message", actionError.getMessage());
                jGenerator.writeEndObject();
            }                                   
            jGenerator.writeEndArray();

            jGenerator.writeEndObject();
            // Flushing pushes buffered JSON into the byte stream before it is turned into a
            // string.
            jGenerator.flush();

            return stream.toString();
        } catch (Exception ex) {
            m_logger.debug(ex.getMessage());
        }

        return "";
    }

    /**
     * Publishes the JSON detail and the localized text summary to the job, then deletes the
     * uploaded file; the result of the delete is not checked.
     */
    private void handleImportCsvResults(IJobProgressHandler jobProgress, File csvFile,
            ImportFromCsvResult importResult, ILanguageCode languageCode) {
        jobProgress.setDetailedStatus(constructDetailedStatusViewModel(importResult));
        jobProgress.setNotes(getHumanReadableCSVImportSummary(importResult, languageCode));
        csvFile.delete();
    }

    // Checks the extension and size of the CSV file when validation is enabled.
    private boolean isValidCsvFile(IJobProgressHandler jobProgress, File csvFile,
            ImportFromCsvResult importResult, ILanguageCode languageCode) {
        // With the feature flag off, every file is accepted without checks.
        if (!m_app.getBool("features.ValidateCsvFile")) {
            return true;
        }

        String fileExtension = FilenameUtils.getExtension(csvFile.getName());
        // Accepted extensions are csv or txt in any letter case, or none at all. Example:
        // users.CSV and users pass, users.xlsx fails.
        if (!fileExtension.equalsIgnoreCase("csv") && !fileExtension.equalsIgnoreCase("txt")
                && !fileExtension.isEmpty()) {
            importResult.addError(0, null,
                    new InvalidParameterException(UserErrorCode.USER_CSV_UNEXPECTED_FILENAME_EXTENSION,
                            m_localizedStrings.get("importcsvsummary.error.unexpected_extension",
                                    languageCode)));
            m_logger.error("importUsersFromCsv: Unexpected filename extension for CSV file");
            return false;
        }

        // 104857600 bytes is 100 MiB (100 × 1024 × 1024); longer files are rejected.
        long maxLength = 104857600L;
        if (csvFile.length() > maxLength) {
            importResult.addError(0, null,
                    new InvalidParameterException(UserErrorCode.USER_CSV_FILESIZE_EXCEEDS_LIMIT,
                            m_localizedStrings.get("importcsvsummary.error.size_limit",
                                    languageCode, maxLength)));
            m_logger.error("importUsersFromCsv: CsvFile exceeds size limit of 104857600");
            return false;
        }
        return true;
    }

    /**
     * Returns the job id right away; the permission check, file validation and import all run
     * later in the worker's execute.
     */
    public int importUsersFromCsv(IAuthenticatedUser authUser, File csvFile,
            SiteUserAuthSetting authSetting, SiteRole useRoleDefault, Boolean isSystemAdminDefault,
            ILanguageCode languageCode) {

        ImportUsersFromCsvAsyncWorker worker = new ImportUsersFromCsvAsyncWorker(authSetting,
                authUser, csvFile, useRoleDefault, isSystemAdminDefault, languageCode);

        return m_asyncJobService.start(authUser, worker);
    }

    /**
     * One strategy per CSV row for deleteUsersFromCsvImpl. The site-user and system-user
     * processors differ in how they find users and in which result code counts as deleted, and
     * both record outcomes in the shared result.
     */
    private interface IDeleteFromCsvProcessor
    {
        void deleteCsvUser(IPendingItemsTracker pendingItemsTracker,
                           IAuthenticatedUser authenticatedUser,
                           UserIdentity csvUser,
                           String rawCsvUserName,
                           DeleteUsersFromCsvResult deleteUsersFromCsvResult);
    }

    /**
     * Synchronous site-user delete; the impl opens the file itself because no reader is passed.
     */
    public DeleteUsersFromCsvResult deleteUsersFromCsv(IAuthenticatedUser authenticatedUser, File csvFile) throws Exception
    {
        m_permissionHelper.verifyCanManageSiteUsers(authenticatedUser, "delete csv site users");
        return deleteUsersFromCsvImpl(authenticatedUser, csvFile, getUserDeleteProcessor(), null);
    }

    /**
     * System admin only. The whole run executes as one cross-site query because a system user's
     * memberships can span sites.
     */
    public DeleteUsersFromCsvResult deleteSystemUsersFromCsv(IAuthenticatedUser authenticatedUser, File csvFile) throws Exception
    {
        m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "delete csv system users");

        return m_crossSiteQueryHandler.makeCrossSiteQueryThrowsException("Deleting system users requires cross-site privileges",
                                                                         () -> deleteUsersFromCsvImpl(authenticatedUser, csvFile, getSystemUserDeleteProcessor(), null));
    }

    /**
     * Reads the first column of each row as a user name. Empty rows, blank names and repeated
     * names count as skipped; each new name counts as processed and goes to the processor, whose
     * DomainExceptions are logged and listed in errorUsers without ending the run. Example: rows
     * alice, blank, alice, bob give 2 processed and 2 skipped.
     */
    private DeleteUsersFromCsvResult deleteUsersFromCsvImpl(IAuthenticatedUser authenticatedUser,
                                                            File csvFile,
                                                            IDeleteFromCsvProcessor deleteUserProcessor,
                                                            InputStreamReader streamReader) throws Exception
    {
        // The bulk-indexing tracker is closed when the method returns, after every row and any
        // site reindexing has been queued on it.
        try (IBulkIndexingPendingItemsTracker tracker = m_trackerFactory.getBulkIndexingPendingItemsTracker())
        {
            DeleteUsersFromCsvResult deleteResult = new DeleteUsersFromCsvResult();
            Set<String> processedUsers = Sets.newHashSet();

            if (streamReader == null)
            {
            	// Only opened here when the caller supplied no reader. BOMInputStream drops a
            	// leading byte order mark so the first user name does not begin with it.
            	streamReader =  new InputStreamReader(new BOMInputStream(new FileInputStream(csvFile)), "UTF-8");
            }

            // Comma as separator and double quote as quote character; '\0' is passed as the fourth
            // argument as given.
            try (CsvReader csvReader = new CsvReader(streamReader,',','"','\0'))
            {
                for (String[] csvLine : csvReader)
                {
                    // A row with no fields at all is skipped without resolving anything.
                    if (csvLine.length == 0)
                    {
                        deleteResult.skippedLineCount++;
                        continue;
                    }

                    // Only the first column matters and surrounding spaces are trimmed, so " bob "
                    // and "bob" name the same user.
                    String rawCsvUsername = csvLine[0].trim();
                    if (rawCsvUsername.isEmpty())
                    {
                        deleteResult.skippedLineCount++;
                        continue;
                    }

                    // The identity is resolved before the duplicate check, so a repeated name is
                    // resolved once more before being skipped.
                    UserIdentity csvUser = m_userService.resolveUserIdentity(authenticatedUser, rawCsvUsername);
                    // Duplicates are matched on the trimmed raw text, so Alice and alice count as
                    // two different rows.
                    if(!processedUsers.contains(rawCsvUsername))
                    {
                        deleteResult.processedLineCount++;
                        processedUsers.add(rawCsvUsername);
                    }
                    else
                    {
                        deleteResult.skippedLineCount ++;
                        continue;
                    }

                    try
                    {
                        deleteUserProcessor.deleteCsvUser(tracker, authenticatedUser, csvUser, rawCsvUsername, deleteResult);
                    }
                    catch (DomainException exc)
                    {
                        // Don't let a single delete error blow up the entire run.
                        m_logger.error("Unexpectedly couldn't delete user: " + rawCsvUsername, exc);
                        deleteResult.errorUsers.add(rawCsvUsername);
                    }
                }
                // When per-user indexing is off, the processors collected every site the deleted
                // users belonged to, and each such site gets one children reindex here instead.
                boolean indexsiteusers = m_app.getBool("vizportal.csv_user_mgmt.index_site_users");
                if ( !indexsiteusers )
          	  	{
                for(Integer siteID : deleteResult.affectedSites)
                {
                    addSiteForIndexing(tracker, siteID);
              }
          	  	}
            }
            deleteResult.affectedSites.clear();
            return deleteResult;
        }
    }

    /**
     * Returns the job id immediately. Inside the DELETE_USERS job the actor needs the right to
     * create unassociated system users, the file is checked, rows are processed with the site-user
     * processor, and plain-text notes are set before the file is deleted.
     */
    public int deleteUsersFromCsvAsync(IAuthenticatedUser authenticatedUser, File csvFile, ILanguageCode localeUserPreference) throws Exception
    {

    	return m_asyncJobService.start(authenticatedUser,
        new IAsyncWorker()
        {
                        @Override
                        public void execute(IJobProgressHandler jobProgress) throws Exception {
                                m_permissionHelper.verifyCanCreateUnassociatedSystemUsers(authenticatedUser);

                                // The progress-aware stream is given the job and the file length
                                // to measure read progress against.
                                ProgressAwareInputStream inputStream = new ProgressAwareInputStream(
                                        new BOMInputStream(new FileInputStream(csvFile)), jobProgress, csvFile.length());
                                InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
                                // A rejected file closes the reader and ends the job without
                                // setting notes or deleting the file.
                                if(!isValidCsvFile(jobProgress, csvFile, new ImportFromCsvResult(), localeUserPreference))
                                {
                                        streamReader.close();
                                        return;
                                }
                                // The already-open reader is passed in, so the impl reads through
                                // the progress-aware stream instead of opening the file again.
                                DeleteUsersFromCsvResult deleteUsersFromCsvResult = deleteUsersFromCsvImpl(authenticatedUser, csvFile, getUserDeleteProcessor(), streamReader);

                                // This summary is built from plain English strings rather than
                                // localized templates.
                                jobProgress.setNotes(getHumanReadableCSVDeleteSummary(deleteUsersFromCsvResult));
                                csvFile.delete();
                        }

                        @Override
                        public IAsyncJob.Type getType() {
                                return  IAsyncJob.Type.DELETE_USERS;
                        }
               });

    }

    /**
     * Finds the system user by the resolved domain and name; a missing user lists the raw name as
     * unknown. Otherwise the user is deleted inside a USER_REMOVE_EVENT audit and classified:
     * SYSTEM_USER_DELETED counts as deleted, the All Users LUL code gets its own list, and any
     * other outcome lists the name as a content owner.
     */
    private IDeleteFromCsvProcessor getSystemUserDeleteProcessor()
    {
        return (IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser, UserIdentity csvUser, String rawCsvUserName, DeleteUsersFromCsvResult deleteUsersFromCsvResult) -> {

            ISystemUser systemUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> m_systemUserService.findSystemUserByDomainAndName(authenticatedUser, csvUser.getDomain(), csvUser.getUserName()));

            // Read once per row; it decides both whether sites are collected and the last argument
            // passed to deleteSystemUser.
            boolean indexsiteusers = m_app.getBool("vizportal.csv_user_mgmt.index_site_users");

            if (systemUser == null)
            {
                deleteUsersFromCsvResult.unknownUsers.add(rawCsvUserName);
            }
            else
            {
                EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

                if (!indexsiteusers)
                {
                    // Sites are collected before the delete, while the user's memberships still
                    // exist.
                    deleteUsersFromCsvResult.affectedSites.addAll(m_userService.getSitesWithMembershipForSystemUser(systemUser.getSystemUserId()));
                }
                UserChangeAuditEventDataBuilder auditEventDataBuilder = new UserChangeAuditEventDataBuilder(UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
                auditEventDataBuilder.withUserId(systemUser.getId());
                AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authenticatedUser, auditEventDataBuilder, m_userChangeAuditEventHelpers);
                wrapper.audit(() -> { m_deleteUserLogic.deleteSystemUser(pendingItemsTracker, authenticatedUser, systemUser.getSystemUserId(), actionResults, indexsiteusers); return null; });

                if (actionResults.contains(UserActionResultCode.SYSTEM_USER_DELETED))
                {
                    deleteUsersFromCsvResult.deletedUsers++;
                }
                else if (actionResults.contains(UserActionResultCode.USER_NOT_DELETED_AS_ALL_USERS_GROUP_IS_LUL))
                {
                    deleteUsersFromCsvResult.contentOwningUsersWithAllUsersSetToLUL.add(rawCsvUserName);
                }
                else
                {
                    deleteUsersFromCsvResult.contentOwningUsers.add(rawCsvUserName);
                }
            }
        };
    }

    /**
     * Looks for site users on the actor's site. With external site lookup it matches the raw CSV
     * name, possibly returning several users; otherwise it matches the resolved name and domain,
     * returning at most one. Each match is deleted under its own audit event and classified, with
     * SITE_USER_DELETED as the success code.
     */
    private IDeleteFromCsvProcessor getUserDeleteProcessor()
    {
        return (IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser, UserIdentity csvUser, String rawCsvUserName, DeleteUsersFromCsvResult deleteUsersFromCsvResult) -> {

            List<User> users;
             if(m_authenticationConfigService.isSiteLookupExternal())
             {
                users = m_userDao.findBySiteIdAndNames(authenticatedUser.getSiteId(), Arrays.asList(rawCsvUserName));
             }
             else
             {
                User user = m_userDao.findByNameAndDomain(csvUser.getUserName(), csvUser.getDomain(), authenticatedUser.getSiteId());
                // A missing user becomes an empty list so that both lookup styles share the
                // unknown-user branch.
                users = user != null ? Arrays.asList(user) : Collections.emptyList();
             }

            boolean indexsiteusers = m_app.getBool("vizportal.csv_user_mgmt.index_site_users");

            if (users.isEmpty())
            {
                deleteUsersFromCsvResult.unknownUsers.add(rawCsvUserName);
            }
            else
            {
                for (User user : users)
                {
                    EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

                    if (!indexsiteusers)
                    {
                        // Collects every site of the user's system user, not only the actor's
                        // site, before the delete.
                        deleteUsersFromCsvResult.affectedSites.addAll(m_userService.getSitesWithMembershipForSystemUser(user.getSystemUser().getSystemUserId()));
                    }

                    UserChangeAuditEventDataBuilder auditEventDataBuilder = new UserChangeAuditEventDataBuilder(UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
                    auditEventDataBuilder.withUserId(user.getId());
                    // The audit records the role the site user had before deletion.
                    auditEventDataBuilder.withSiteRole(user.getSiteRole().getStrIdentifier());
                    AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authenticatedUser, auditEventDataBuilder, m_userChangeAuditEventHelpers);
                    wrapper.audit(() -> { m_deleteUserLogic.deleteUser(pendingItemsTracker, authenticatedUser, user.getId(), actionResults,indexsiteusers);return null; });

                    if (actionResults.contains(UserActionResultCode.SITE_USER_DELETED))
                    {
                        deleteUsersFromCsvResult.deletedUsers++;
                    }
                    else if (actionResults.contains(UserActionResultCode.USER_NOT_DELETED_AS_ALL_USERS_GROUP_IS_LUL))
                    {
                        deleteUsersFromCsvResult.contentOwningUsersWithAllUsersSetToLUL.add(rawCsvUserName);
                    }
                    else
                    {
                        deleteUsersFromCsvResult.contentOwningUsers.add(rawCsvUserName);
                    }
                }
            }
        };
    }

    /**
     * Propagation NEVER keeps this out of an existing transaction when called through the Spring
     * proxy. The body delegates to the static helper, which queues a SITE UPDATE_CHILDREN indexing
     * operation for the id.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.NEVER)
    void addSiteForIndexing(IPendingItemsTracker tracker, int siteID)
    {
        addSiteForIndexing(this, tracker, siteID);
    }

    /**
     * Starts an IMPORT_SERVER_USERS job and returns its id. Unlike the delete job, a rejected file
     * still has its errors published, and the finally block publishes results after any import.
     */
    public int importSystemUsersFromCsv(final IAuthenticatedUser authenticatedUser,
                                        final File csvFile,
                                        final Boolean  systemAdminDefault,
                                        final ILanguageCode localeUserPreference)
    {
        return m_asyncJobService.start(authenticatedUser,
                                       new IAsyncWorker()
                                       {
                                           @Override
                                           public IAsyncJob.Type getType()
                                           {
                                               return IAsyncJob.Type.IMPORT_SERVER_USERS;
                                           }

                                           @Override
                                           public void execute(IJobProgressHandler jobProgress) throws Exception
                                           {
                                               // The permission check runs when the job executes,
                                               // with the actor captured at submission.
                                               m_permissionHelper.verifyCanCreateUnassociatedSystemUsers(authenticatedUser);

                                               ProgressAwareInputStream inputStream = new ProgressAwareInputStream(
                                                       new BOMInputStream(new FileInputStream(csvFile)), jobProgress, csvFile.length());
                                               InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");

                                               ImportFromCsvResult importResult = new ImportFromCsvResult();
                                               // On rejection, the errors recorded by
                                               // isValidCsvFile are published and the file deleted
                                               // before the job returns.
                                               if(!isValidCsvFile(jobProgress, csvFile, importResult, localeUserPreference))
                                               {
                                                   streamReader.close();
                                                   handleImportCsvResults(jobProgress, csvFile, importResult, localeUserPreference);
                                                   return;
                                               }

                                               try (CsvReader csvReader = new CsvReader(streamReader, ',','"','\0'))
                                               {
                                                   m_importFromCsvLogic.importSystemUsersFromCsv(authenticatedUser, csvReader.iterator(), importResult, systemAdminDefault, localeUserPreference);
                                               }
                                               finally
                                               {
                                                   // Runs even when the import throws, so partial
                                                   // results are published and the file is deleted; the
                                                   // exception still propagates to the job service.
                                                   handleImportCsvResults(jobProgress, csvFile, importResult, localeUserPreference);
                                               }
                                           }
                                       });
    }

    /**
     * Delegates to the static helper: find the AD user, resolve its identity, then create or reuse
     * the initial default-site user as the service process user.
     */
    @Transactional( rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED )
    public IUser importInitialUserFromActiveDirectory(IAuthenticatedUser serviceProcessUser, final String possiblyQualifiedUsername)
    {
        return importInitialUserFromActiveDirectory(this, serviceProcessUser, possiblyQualifiedUsername);
    }

    /**
     * Delegates to the static overload, which requires the service process user and Active
     * Directory auth.
     */
    @Transactional( rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED )
    private IUser importInitialUserFromActiveDirectoryInternal(IAuthenticatedUser serviceProcessUser,  final ILdapUser ldapUser, final UUID identityUuid)
    {
        return importInitialUserFromActiveDirectoryInternal(this, serviceProcessUser, ldapUser, identityUuid);
    }

    /**
     * Delegates to the static helper, which resolves the name to an existing system user and adds
     * it to the actor's site with the given role.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public IUserOperationResult addUserToSite(IAuthenticatedUser authenticatedUser, final String possiblyQualifiedUsername, final SiteRole siteRole)
    {
        return addUserToSite(this, authenticatedUser, possiblyQualifiedUsername, siteRole);
    }

    /**
     * Delegates to the static helper, which only works on a server with exactly one site.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void ensureExplicitMemberOfDefaultSite(IAuthenticatedUser authenticatedUser)
    {
        ensureExplicitMemberOfDefaultSite(this, authenticatedUser);
    }

    /**
     * Delegates to the static helper, which only works on a server with more than one site.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void ensureSystemAdminsHaveSiteMembership(IAuthenticatedUser authenticatedUser)
    {
        ensureSystemAdminsHaveSiteMembership(this, authenticatedUser);
    }

    /**
     * System admin only. The shared updateAdminStatus refuses self and guest targets before
     * promoting or demoting.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED )
    public UserActionResultCode updateSystemUserAdminStatus(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId, boolean makeSystemAdmin)
    {
        return updateSystemUserAdminStatus(this, authenticatedUser, systemUserId, makeSystemAdmin);
    }

    /**
     * Same as the system-user variant, but the target is named by a site user id found on the
     * actor's site, and the change applies to that user's system user.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED )
    public UserActionResultCode updateUserAdminStatus(IAuthenticatedUser authenticatedUser, int userId, boolean makeSiteAdmin)
    {
        return updateUserAdminStatus(this, authenticatedUser, userId, makeSiteAdmin);
    }

    /**
     * Returns null when legacy identity matching is on. Otherwise it finds the identity by the
     * LDAP user's credentials, refreshing it from AD when found and registering a new one when
     * not.
     */
    private UUID registerOrUpdateIdentityUuid(IAuthenticatedUser authenticatedUser, ILdapUser ldapUser)
    {
        UUID identityUuid = null;

        if (m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled())
        {
            identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier(authenticatedUser, ldapUser);

            if (null == identityUuid)
            {
                identityUuid = m_userIdentityService.registerUserIdentity(authenticatedUser, ldapUser, Optional.empty());
            }
            else
            {
                m_userIdentityService.updateUserIdentity(authenticatedUser, identityUuid, ldapUser);
            }
        }

        return identityUuid;
    }

    /**
     * @param modelUser to perform a registration.
     */
    private UUID registerIdentityUuid(
        final IAuthenticatedUser modelUser,
        final String username,
        final String identityStoreName,
        final Optional<String> externalId,
        final boolean isLegacyIdentityMatchingDisabled) {

        // if legacy identity matching is disabled, the identity is looked up by username and created when missing
        UUID identityUuid = null;
        // Looks the identity up by the USERNAME credential in the named store. A miss registers a
        // new identity with an empty second value and the optional external id. Any failure there
        // becomes CannotCreateInitialUserException, including on ordinary local user creation.
        if(isLegacyIdentityMatchingDisabled) {
            identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier (
                    modelUser,
                    identityStoreName,
                    CredentialIdentifierType.USERNAME,
                    username
            );
            if (identityUuid == null) {
                m_logger.info("Identity for record {} doesn't exist, proceeding to create one.", username);
                try {
                    // registering user into identity management system
                    identityUuid = m_userIdentityService.registerUserIdentity(
                            modelUser,
                            identityStoreName,
                            username,
                            "",
                            externalId);
                } catch (Exception e) {
                    throw new CannotCreateInitialUserException (
                            CommonErrorCode.CANNOT_CREATE_INITIAL_USER,
                            "Unable to create identity for user " + username,
                            e);
                }
            }
        }
        // Null when legacy matching is on; callers use the UUID only when that flag is off.
        return identityUuid;
    }

    /**
     * Package-visible step shared by both admin-status entry points, which have already required a
     * system admin actor and loaded the target. Self and guest targets are refused here.
     */
    UserActionResultCode updateAdminStatus(final IPendingItemsTracker s2Tracker, IAuthenticatedUser actor, SystemUser target, boolean makeAdmin) {
        m_permissionHelper.verifyTargetUserIsNotSelf(actor, target);
        m_permissionHelper.verifyTargetUserIsNotGuest(target);

        if (makeAdmin) {
            return m_internalUserActions.promoteUserToSystemAdmin(s2Tracker, actor, target);
        }
        else {
            return m_internalUserActions.demoteUserFromSystemAdmin(s2Tracker, actor, target);
        }
    }

    /**
     * Decrypts an encrypted password string using the given key id.
     *
     * @param encryptedPassword
     *            The encrypted password string.
     *
     * @param decryptionKeyId
     *            The key id.
     * @param removeKeyAfterDecryption
     *            Whether the key is deleted once the password is decrypted.
     * @return The decrypted password.
     */
    String decryptPassword(final String encryptedPassword, final String decryptionKeyId, boolean removeKeyAfterDecryption) {
        // Both values are required; a missing one throws USER_MISSING_PASSWORD_PARAMETERS, and an
        // unknown key id becomes ENCRYPTION_TOKEN_NOT_FOUND.
        if (encryptedPassword != null && decryptionKeyId != null) {
            try {
                return m_sessionService.decrypt(decryptionKeyId, encryptedPassword, removeKeyAfterDecryption);
            } catch (MissingDataException ex) {
                throw new InvalidParameterException(CommonErrorCode.ENCRYPTION_TOKEN_NOT_FOUND, "Unknown or wrong keyId");
            }
        } else {
            throw new InvalidParameterException(UserErrorCode.USER_MISSING_PASSWORD_PARAMETERS,
                "Password and key id required");
        }
    }

    /**
     * Delegates to the static helper: a system admin check, then an audited cross-site delete
     * whose codes are returned.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public Set<UserActionResultCode> deleteSystemUser(IAuthenticatedUser authenticatedUser, SystemUserId targetUser) {
        return deleteSystemUser(this, authenticatedUser, targetUser);
    }

    /**
     * Delegates to the static helper, which only the service process user may call.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void deleteUserForDeleteSite(IAuthenticatedUser authenticatedUser, final int systemUserId) {
        deleteUserForDeleteSite(this, authenticatedUser, systemUserId);
    }

    /**
     * Delegates to the static helper, which defers datasource constraints before checking
     * permissions and deleting.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public Set<UserActionResultCode> deleteUser(IAuthenticatedUser authenticatedUser, final int userId) {
        return deleteUser(this, authenticatedUser, userId);
    }

    /**
     * Delegates to the static helper; the system admin check runs inside the audited action.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public Set<UserActionResultCode> deleteSiteUserOfSystemAdmin(IAuthenticatedUser authenticatedUser, final int userId) {
        return deleteSiteUserOfSystemAdmin(this, authenticatedUser, userId);
    }

    /**
     * Requires an admin actor and local auth. Returns NONE for a null or unknown name, SITE when
     * the user has a visible membership on the actor's site, and otherwise SERVER with the auth
     * setting derived from all of the user's memberships.
     */
    public UserNameCheckResult checkUserName(IAuthenticatedUser authenticatedUser, String username)
    {
        m_permissionHelper.verifyActorIsAdmin(authenticatedUser, "check user name");

        m_permissionHelper.verifyIsLocalAuth();


        if (username == null) {
            return new UserNameCheckResult(UserNameCheckResult.Scope.NONE);
        }

        SystemUser target = m_internalUserActions.resolveSystemUser(username);
        if (target == null) {
            return new UserNameCheckResult(UserNameCheckResult.Scope.NONE);
        }

        // If user exists locally, exit early
        User userOnCurrentSite = m_userDao.findBySiteId(authenticatedUser.getSiteId(), target.getSystemUserId());
        // A hidden membership, like the hidden site user made for a system admin, is treated as
        // not being on the site.
        if (userOnCurrentSite != null && !userOnCurrentSite.isHidden()) {
            // The requested user is on the current site.
            m_logger.debug("User exists on current Site");

            return new UserNameCheckResult(UserNameCheckResult.Scope.SITE, target.getFriendlyName(), SiteUserAuthSetting.DEFAULT);
        }

        m_logger.debug("User doesn't exist on current site. Fetching all user records for system user " + target.getName() +
            "to find out if user is a Site SAML user.");

        // Look up the user's records on all sites
        List<User> users = m_crossSiteQueryHandler.makeCrossSiteQuery("Checking for users on other sites for local auth",
            () ->  m_userDao.findUsers(target.getSystemUserId()));

        // The cross-site list feeds getUniqueAuthSetting, which gives a site-specific setting only
        // for a user with exactly one membership.
        SiteUserAuthSetting authSetting = getUniqueAuthSetting(users, target.getName());

        return new UserNameCheckResult(UserNameCheckResult.Scope.SERVER, target.getFriendlyName(), authSetting);
    }

    /**
     * Delegates to the static helper; a null locale id clears the preference, since only non-null
     * ids are validated.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void updateUserLocale(IAuthenticatedUser authenticatedUser, final SystemUserId systemUserId, final String localeId) {
        updateUserLocale(this, authenticatedUser, systemUserId, localeId);
    }

    /**
     * Delegates to the static helper, which always targets the actor's own system user.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void updateUserLocalTimeZoneData(IAuthenticatedUser authenticatedUser, final Integer localTimeZoneOffset, final String localeTimeZonePref,
        boolean userSetTimeZone) {
        updateUserLocalTimeZoneData(this, authenticatedUser, localTimeZoneOffset, localeTimeZonePref,
                userSetTimeZone);
    }

    /**
     * Delegates to the static helper; a null language clears the preference, and other values must
     * be supported.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void updateUserLanguage(IAuthenticatedUser authenticatedUser, final SystemUserId systemUserId, final String language) {
        updateUserLanguage(this, authenticatedUser, systemUserId, language);
    }

    /**
     * Delegates to the static helper, which accepts only null or a valid relative URL.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void updateUserStartPage(IAuthenticatedUser authenticatedUser, final SystemUserId systemUserId, final String startPageSettings) {
        updateUserStartPage_aroundBody102(this, authenticatedUser, systemUserId, startPageSettings);
    }

    /**
     * Arguments are passed positionally; the static helper's parameters are domainName,
     * domainShortName, domainFamily and newAuthUserId in that order.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void updateSiteUserDomain(IAuthenticatedUser actor, int targetUserId, String domainNickname, String rootDn, String domainType, String ldapGroupName) {
        updateSiteUserDomain_aroundBody104(this, actor, targetUserId, domainNickname, rootDn, domainType,
                ldapGroupName);
    }

    /**
     * Delegates to the static helper, which always targets the actor's own system user.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void updateDisplayMode(IAuthenticatedUser authenticatedUser, final IUserPref.DisplayMode displayMode)
    {
        updateDisplayMode_aroundBody106(this, authenticatedUser, displayMode);
    }

    /**
     * Delegates to the static helper, which unlicenses only as many users as exceed the site
     * quota.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void unlicenseUsersExceedingSiteQuota(IAuthenticatedUser authenticatedUser, final int siteId)
    {
        unlicenseUsersExceedingSiteQuota_aroundBody108(this, authenticatedUser, siteId);
    }

    /** Lock down calling method to only a service process user */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void initializeInternalSystemUser(IAuthenticatedUser authenticatedUser) {
        // Delegates to the static helper, which requires the system actor.
        initializeInternalSystemUser_aroundBody110(this, authenticatedUser);
    }

    /**
     * Delegates to the static helper: a user with memberships gets its first site user returned,
     * and a user with none gets a new unlicensed user on the default site.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    private IUser createInitialUserForSystemUser(IPendingItemsTracker s2Tracker, IAuthenticatedUser authenticatedUser, SystemUser initialUser) {
        return createInitialUserForSystemUser_aroundBody112(this, s2Tracker, authenticatedUser, initialUser);
    }

    /**
     * Delegates to the static helper, which needs a system admin and a license that allows guests.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void setGuestUserEnabled(IAuthenticatedUser actor, boolean enabled) {
        setGuestUserEnabled_aroundBody114(this, actor, enabled);
    }

    /**
     * A site-specific auth setting is read only when site SAML is on and the user has exactly one
     * membership, keyed by that membership's luid. Zero or several memberships, or SAML off, yield
     * DEFAULT.
     */
    private SiteUserAuthSetting getUniqueAuthSetting(List<User> users, String targetUserName) {

        boolean siteSamlEnabled = m_authenticationConfigService.isSiteSAMLEnabled();

        if (siteSamlEnabled) {
            if (users.size() == 0) {
                // No user with that user name exists, you can add
                m_logger.debug("User " + targetUserName + " is not part of any site. The user can be added to a site");
                return SiteUserAuthSetting.DEFAULT;
            }

            if (users.size() == 1) {
                // User belongs to one site, so use the authentication setting of that user
                SiteUserAuthSetting userAuthSetting = m_siteSAMLConfigurationService.getUserAuthSetting(users.get(0).getLuid().toString());

                m_logger.debug(String.format("User \"%s\" belongs to only one site and is authenticated via %s", targetUserName, userAuthSetting));
                return userAuthSetting;
            } else  if (users.size() > 1) {
                // User belongs to more than one site
                m_logger.debug("User " + targetUserName + "belongs to more than one site, so the user is not a SiteSAML User.");
                return SiteUserAuthSetting.DEFAULT;
            }
        }

        m_logger.debug("Site SAML is not enabled. Cannot get the user's authentication setting");
        return SiteUserAuthSetting.DEFAULT;
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void deleteSupportUsers(IAuthenticatedUser actor) {
        deleteSupportUsers_aroundBody116(this, actor);
    }

    /**
     * Empty input means no password: null is returned and the key is left alone. Otherwise the key
     * is removed after decryption, and an empty decrypted value is also turned into null.
     */
    private String getDecryptedPassword(String encryptedPassword, String decryptionKey) {
        String decryptedPassword;

        // EncryptToken will be empty when creating local users on local server (no password case)
        if (StringUtils.isEmpty(encryptedPassword)) {
            decryptedPassword = null;
            m_logger.debug("Creating Local Server user with null password.");
        } else {
            m_logger.debug("Creating Local Server level users with password the user provided.");
            decryptedPassword = decryptPassword(
            encryptedPassword,
            decryptionKey,
            true
            );

            if (StringUtils.isEmpty(decryptedPassword)) {
                decryptedPassword = null;
            }

        }

        return decryptedPassword;
    }

    /**
     * Delegates to the static helper, which returns silently for users it cannot email and limits
     * token creation per user.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void generatePasswordResetToken(String upn) {
        generatePasswordResetToken_aroundBody118(this, upn);
    }

    /*
        A token is valid for two days; true when it has expired or was generated at least five minutes ago.
     */
    private boolean isRequestPastTimeLimit (final long currentTime,
                                       final long passwordResetTokenExpiry ) {
        // The lifetime is 172800000 ms (2 days), and subtracting the time left gives the token's
        // age. Example: with 47h55m left the token is 5 minutes old, 300000 ms, so a new one is
        // allowed; with 47h58m left it is 2 minutes old and is not.
        final long tokenDuration = 172800000L - (passwordResetTokenExpiry - currentTime);
        // A negative remaining time means the token has already expired, which also allows a new
        // one.
        final boolean isTokenExpired = ( passwordResetTokenExpiry - currentTime ) < 0;

        // only allows token to be regenerated once within 5 min
        return isTokenExpired || tokenDuration >= 300000L;
    }

    /**
     * The domain nickname is normalized before the directory search, so the error names the
     * normalized form.
     */
    private ILdapUser findLdapUserOrThrow(String username) throws NotFoundException {
        String nickname = normalizeDomainNickname(username);
        ILdapUser ldapUserEntity = m_ldapSearchService.findUser(nickname);
        if (ldapUserEntity == null) {
            throw new NotFoundException(CommonErrorCode.AD_USER_NOT_FOUND, "Could not find user " + nickname + " in Active Directory");
        }
        return ldapUserEntity;
    }

    /**
     * Fills the given password reset token entity for the input system user with a new expiration date,
     * salt and hashed secret, flushes it to the db to get generated values, then returns the unhashed secret.
     *
     * @param tokenEntity the password reset token entity to fill and persist.
     * @param systemUserId the id of the system user to create a password reset token for.
     * @return the unhashed secret of the token.
     */
    private String savePasswordResetToken(final PasswordResetToken tokenEntity, final SystemUserId systemUserId) {
        // 172800 seconds is 2 days, the same lifetime that isRequestPastTimeLimit assumes.
        final Date expiresAt = DateUtils.addSeconds(new Date(), 172800);

        // A fresh SecureRandom per token supplies both the secret and the salt.
        final SecureRandom secureRandom = new SecureRandom();
        // 18 random bytes Base64-encode to exactly 24 characters with no padding, since 18 × 4 / 3
        // = 24.
        final byte[] secretBytes = new byte[18];
        final byte[] saltBytes = new byte[18];

        secureRandom.nextBytes(secretBytes);
        secureRandom.nextBytes(saltBytes);

        // The secret uses the URL-safe alphabet because it is sent out in the email, while the
        // salt stays on the stored entity and uses the standard alphabet.
        final String secret = new String(Base64.getUrlEncoder().encode(secretBytes));
        final String salt = new String(Base64.getEncoder().encode(saltBytes));
        // Only the salted hash is stored; the plain secret is returned to the caller for the email
        // and kept nowhere else here.
        final String hashedSecret = m_encryptionService.calculateTableauSHA1PasswordHash(secret, salt);

        tokenEntity.setSystemUserId(systemUserId);
        tokenEntity.setExpiresAt(expiresAt);
        tokenEntity.setSalt(salt);
        tokenEntity.setHashedSecret(hashedSecret);

        // persist and flush so generated values are assigned
        m_passwordResetTokenDao.persist(tokenEntity);
        m_persistenceContextDao.flush();

        // refresh to assign the value of calculated fields to the entity
        m_passwordResetTokenDao.refresh(tokenEntity);
        // The guid is read later from the refreshed entity, so the caller must use the same
        // tokenEntity instance.
        return secret;
    }

    /**
     * Validate the provided password reset token.
     *
     * @param tokenString include the user's password reset token.
     */
    public void validatePasswordResetTokenString(final String tokenString) {

        // Checks run in order: feature enabled, local auth, parseable token, known guid, not
        // expired, matching secret. Every token problem is reported as PermissionDeniedException.
        if (!m_authenticationConfigService.isPasswordResetEnabled()) {
            throw new ForbiddenOperationException(CommonErrorCode.FEATURE_NOT_ENABLED, "Password Reset feature disabled");
        }
        if (!m_authenticationConfigService.isLocalAuth()) {
            throw new ForbiddenOperationException(CommonErrorCode.OPERATION_REQUIRES_LOCAL_AUTH_TYPE, "Api can only be called on local auth servers");
        }
        final PasswordResetTokenSerializer tokenSerializer;
        try {
            tokenSerializer = new PasswordResetTokenSerializer(tokenString);
        }
        catch (IllegalArgumentException | InvalidParameterException e) {
            // Parse failures become USER_INVALID_PASSWORD_RESET_TOKEN, the same code as an unknown
            // guid or a wrong secret.
            throw new PermissionDeniedException(UserErrorCode.USER_INVALID_PASSWORD_RESET_TOKEN, e.getMessage());
        }

        PasswordResetToken tokenEntity = m_passwordResetTokenDao.findByGuid(tokenSerializer.getGuid());

        if (tokenEntity == null) {
            throw new PermissionDeniedException(UserErrorCode.USER_INVALID_PASSWORD_RESET_TOKEN, "Incorrect token");
        }

        Date now = new Date();

        // A token whose expiry equals the current instant still passes; only an earlier expiry is
        // rejected.
        if (tokenEntity.getExpiresAt().compareTo(now) < 0) {
            throw new PermissionDeniedException(UserErrorCode.USER_PASSWORD_RESET_TOKEN_EXPIRED, "Token has expired");
        }

        // verify the token against the stored low entropy string
        if (!m_encryptionService.verifyTableauSHA1Password(tokenSerializer.getUnhashedSecret(), tokenEntity.getHashedSecret(), tokenEntity.getSalt())) {
            throw new PermissionDeniedException(UserErrorCode.USER_INVALID_PASSWORD_RESET_TOKEN, "Incorrect token");
        }
    }

    /**
     * Reset the password for the user associated with the given password reset token
     * @param tokenString the password reset token string.
     * @param newEncryptedPassword The new password to set, encrypted by the original creating client.
     * @param encryptionToken The client encryption token used to decrypt the password.
     */
    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    public void resetPassword(final String tokenString, final String newEncryptedPassword, final String encryptionToken) {
        // Delegates to the static helper, which validates the token, deletes it, decrypts the new
        // password and sets it.
        resetPassword_aroundBody120(this, tokenString, newEncryptedPassword, encryptionToken);
    }

    /**
     * Checks the actor may query the system user, maps the image type, and returns that user's
     * image id; a missing image throws NotFoundException.
     */
    public int getUserImageId(final IAuthenticatedUser authUser, final SystemUserId systemUserId, final IUser.ImageType imageType)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryGivenSystemUser(authUser, systemUserId);
        UserImage.UserImageType userImageType = mapToUserImageType(imageType);
        UserImage userImage = m_userImageDao.findBySystemUserIdAndType(systemUserId, userImageType);

        if (userImage == null) {
            throw new NotFoundException(UserErrorCode.USER_IMAGE_NOT_FOUND,
                String.format("User image not found for system user %s and image type %s",
                    systemUserId, imageType));
        }

        return userImage.getId();
    }

    /**
     * A single id gets the targeted visibility check; zero or several ids need general user-query
     * rights. Users without an image are absent from the map, and Collectors.toMap throws
     * IllegalStateException if two images share a system user id.
     */
    public Map<SystemUserId, Integer> getUserImageIdsForSystemUserIds(final IAuthenticatedUser authUser,
        Collection<SystemUserId> systemUserIds, final IUser.ImageType imageType)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        if (systemUserIds.size() == 1) {
            m_permissionHelper.verifyCanQueryGivenSystemUser(authUser, systemUserIds.iterator().next());
        }
        else {
            m_permissionHelper.verifyCanQueryUsers(authUser);
        }

        UserImage.UserImageType userImageType = mapToUserImageType(imageType);
        List<UserImage> userImages = m_userImageDao.findAllBySystemUserIdsAndType(systemUserIds, userImageType);

        return userImages.stream().collect(Collectors.toMap(
            (userImage) -> userImage.getSystemUser().getSystemUserId(),
            UserImage::getId));
    }

    /**
     * Finds the image, then its owner's membership on the actor's site. Without that membership
     * only a system admin may read the bytes; with it, the actor must be allowed to query that
     * site user. Bytes come from the user_image access when both the access and a storage id
     * exist, otherwise from the repository.
     */
    public byte[] getUserImageData(final IAuthenticatedUser authUser, final int id)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        UserImage image = m_userImageDao.findById(id);

        if (image == null) {
            throw new NotFoundException(UserErrorCode.USER_IMAGE_NOT_FOUND,
                String.format("User image with id %s does not exist", id));
        }

        User userImageOwner = m_userDao.findBySiteId(authUser.getSiteId(), image.getSystemUser().getSystemUserId());

        // Check for null userImageOwner, but allow system admins to bypass a missing site user
        if (userImageOwner == null && !authUser.isSystemAdmin()) {
            throw new NotFoundException(UserErrorCode.USER_IMAGE_NOT_FOUND,
                String.format("User image with id %s does not exist", id));
        }

        if (userImageOwner != null) {
            m_permissionHelper.verifyCanQueryGivenSiteUser(authUser, userImageOwner.getId());
        }

        IAccess access = m_registry.getAccess("user_image");

        // A missing access or storage id falls through to the repository path below.
        if (access != null && image.getStorageId() != null) {
            byte[] imageData = access.getBytes(image.getStorageId());

            // A storage id that yields no bytes is reported as not found rather than returning
            // null.
            if (imageData == null) {
                throw new NotFoundException(UserErrorCode.USER_IMAGE_NOT_FOUND,
                    String.format("User image with storage id %s could not be found in repository", image.getStorageId()));
            }

            return imageData;
        }
        else { // fall back to the repository service
            try {
                return m_repositoryService.get(image.getRepositoryDataId());
            }
            catch (RepositoryException e) {
                throw new NotFoundException(UserErrorCode.USER_IMAGE_NOT_FOUND,
                    String.format("User image with repository id %s could not be found in repository", image.getRepositoryDataId()));
            }
        }
    }

    /**
     * Delegates to the static helper, which replaces the image, notifies observers for every
     * membership and audits.
     */
    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    public void updateUserImageData(final IAuthenticatedUser authUser, final SystemUserId systemUserId, final byte[] userImage) {
        updateUserImageData_aroundBody122(this, authUser, systemUserId, userImage);
    }

    /**
     * Delegates to the static helper; true means no license is needed and users were brought in
     * line with the current license.
     */
    @Override
    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    public boolean updateUsersBasedOnCurrentLicenseStatus() {
        return updateUsersBasedOnCurrentLicenseStatus_aroundBody124(this);
    }

    /**
     * Null throws UNEXPECTED_NULL_OR_EMPTY_PARAMETER; THUMBNAIL maps to the stored THUMBNAIL type
     * and any other value yields null.
     */
    private UserImage.UserImageType mapToUserImageType(IUser.ImageType externalType) {
        if (externalType == null) {
            throw new InvalidParameterException(CommonErrorCode.UNEXPECTED_NULL_OR_EMPTY_PARAMETER, "User image type cannot be null");
        }

        // UserImageType THUMBNAIL happens to be the only supported type, but update this switch statement as new image types are created
        switch (externalType) {
            case THUMBNAIL:
                return UserImage.UserImageType.THUMBNAIL;
        }

        return null;
    }

    /**
     * With the identity flag set, the user comes from the SystemUserIdentity row for the UUID;
     * otherwise it is looked up by domain and name. Returns null when nothing matches.
     */
    private SystemUser getSystemUser(IAuthenticatedUser serviceProcessUser,String domain, String username, UUID identityUuid, boolean isLegacyIdentityMatchingDisabled) {
        SystemUser systemUser = null;
        if(isLegacyIdentityMatchingDisabled){
            m_logger.debug("New Identity Mode enabled on server");
            SystemUserIdentity systemUserIdentity = m_systemUserIdentityDao.findById(identityUuid);
            if(systemUserIdentity != null) {
                systemUser = systemUserIdentity.getSystemUser();
            }
            else{
                m_logger.debug("Unable to find systemUser for identityUuid={}",identityUuid);
            }
        }
        else{
            systemUser = m_systemUserDao.findByDomainAndName(domain,username);
        }

        return systemUser;
    }

    /**
     * Always reports processed lines; every other line appears only when its count is non-zero.
     * Example: 3 processed, 1 deleted and 2 unknown give three lines.
     */
    private String getHumanReadableCSVDeleteSummary(DeleteUsersFromCsvResult deleteUsersFromCsvResult) {
        StringBuilder detailsString = new StringBuilder();

        detailsString.append(String.format("Number of lines processed: %s\n", deleteUsersFromCsvResult.processedLineCount));
        if (deleteUsersFromCsvResult.skippedLineCount > 0) {
            detailsString.append(String.format("Number of lines skipped: %s\n", deleteUsersFromCsvResult.skippedLineCount));
        }
        if (deleteUsersFromCsvResult.deletedUsers > 0) {
            detailsString.append(String.format("Number of deleted users: %s\n", deleteUsersFromCsvResult.deletedUsers));
        }
        if (!deleteUsersFromCsvResult.unknownUsers.isEmpty()) {
            detailsString.append(String.format("Number of unknown users: %s\n", deleteUsersFromCsvResult.unknownUsers.size()));
        }
        if (!deleteUsersFromCsvResult.contentOwningUsers.isEmpty()) {
            detailsString.append(String.format("Number of users which own content: %s\n", deleteUsersFromCsvResult.contentOwningUsers.size()));
        }
        if (!deleteUsersFromCsvResult.contentOwningUsersWithAllUsersSetToLUL.isEmpty()) {
            detailsString.append(String.format("Number of users which own content with All Users group set to "
                + " license upon login: %s\n", deleteUsersFromCsvResult.contentOwningUsersWithAllUsersSetToLUL.size()));
        }
        if (!deleteUsersFromCsvResult.affectedSites.isEmpty()) {
            detailsString.append(String.format("Number of affected sites: %s\n", deleteUsersFromCsvResult.affectedSites.size()));
        }

        return detailsString.toString();
    }

    /**
     * Looks the user up in the local domain by its display name. It declares Exception so it fits
     * the lambda passed to CheckedExceptionHandler.wrapUserVisibilityException.
     */
    private ISystemUser findLocalSystemUserForReset(IAuthenticatedUser serviceProcessUser, String username) throws Exception {
        return m_systemUserService.findSystemUserByDomainAndName(serviceProcessUser,
                DomainFamily.LOCAL.getDisplayName(), username);
            }

    /**
     * Returns null so it can serve as the body of an audited lambda; true is passed to deleteUser
     * as its last argument.
     */
    private Object deleteSupportUserAction(IPendingItemsTracker tracker, IAuthenticatedUser actor, User user, EnumSet actionResults) {
                    m_deleteUserLogic.deleteUser(tracker, actor, user.getId(), actionResults, true);
                    return null;
                }

    /**
     * Finds the local system user named guest; the local domain here is IDomain.Family's string
     * identifier rather than the DomainFamily display name.
     */
    private ISystemUser findGuestSystemUser(IAuthenticatedUser user) throws Exception {
        return m_systemUserService.findSystemUserByDomainAndName(user,
            IDomain.Family.LOCAL.getStrIdentifier(), "guest");
            }

    /**
     * Returns null so it fits the lambda of a cross-site query.
     */
    private Object removeInternalSystemUserFromGroups(int internalSystemUserId) {
                m_userService.removeInternalSystemUserFromAllGroups(internalSystemUserId);
                return null;
            }

    /**
     * The system admin check lives here, inside the audited lambda, and the codes filled by the
     * delete logic are returned.
     */
    private EnumSet deleteSiteUserOfSystemAdminAction(IAuthenticatedUser authUser, int targetUserId) {
                m_permissionHelper.verifyActorIsSystemAdmin(authUser,
                    "remove a site user of a system admin");

                EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

                IPendingItemsTracker pendingItemsTracker = m_trackerFactory.getPendingItemsTracker();
                m_deleteUserLogic.deleteSiteUserOfSystemAdmin(pendingItemsTracker, authUser, targetUserId, actionResults);

                return actionResults;
            }

    /**
     * Uses a fresh tracker and passes true as the delete logic's last argument; the collected
     * codes become the public method's result.
     */
    private EnumSet deleteUserAction(IAuthenticatedUser authUser, int targetUserId) {
                EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

                IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
                m_deleteUserLogic.deleteUser(tracker, authUser, targetUserId, actionResults, true);

                return actionResults;
            }

    /**
     * Uses a fresh tracker for the delete and returns null so it fits the audited lambda.
     */
    private Object deleteUserForDeleteSiteAction(IAuthenticatedUser authUser, User targetUser) {
                IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
                m_deleteUserLogic.deleteUserForDeleteSite(tracker, authUser, targetUser);
                return null;
            }

    /**
     * Runs the delete as a cross-site query, because a system user's memberships can span sites,
     * and returns the same set it was given.
     */
    private EnumSet deleteSystemUserAction(IAuthenticatedUser authUser, SystemUserId targetSystemUserId, EnumSet actionResults) {
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

        m_crossSiteQueryHandler.makeCrossSiteQuery("Deleting a system user is a cross-site operation",
                () ->
                {
                    m_deleteUserLogic.deleteSystemUser(tracker, authUser, targetSystemUserId, actionResults, true);
                    return null;
                }
        );

        return actionResults;
    }

    /**
     * Raw-typed forward to the internal membership update, which repeats its own system admin
     * check.
     */
    private Collection updateServerUserSiteMembershipAction(IAuthenticatedUser authUser, SystemUserId systemUserId,
                                                            Map addToSiteRoles, Set removeFromSiteIds) {

        return updateServerUsersSiteMembershipInternal(authUser, systemUserId, addToSiteRoles, removeFromSiteIds);
    }

    /**
     * Declares Exception so it fits CheckedExceptionHandler.wrapUserVisibilityException.
     */
    private IUser getSiteUserForRoleUpdate(IAuthenticatedUser authUser, String siteUrlNamespace, SystemUserId systemUserId) throws Exception {
        return m_userService.getSiteUser(authUser, siteUrlNamespace, systemUserId);
    }

    private ISystemUser findLocalSystemUserForValidation(IAuthenticatedUser serviceProcessUser, String username) throws Exception {
        return m_systemUserService.findSystemUserByDomainAndName(serviceProcessUser, DomainFamily.LOCAL.getDisplayName(), username);
        }

    private ISystemUser findLocalSystemUserForExpiredPassword(IAuthenticatedUser serviceProcessUser, String username) throws Exception {
        return m_systemUserService.findSystemUserByDomainAndName(serviceProcessUser,
            DomainFamily.LOCAL.getDisplayName(), username);
    }

    /**
     * Runs inside the group-delete audit. It requires an admin, finds the group on the actor's
     * site, and fills the name and domain into the audit builder. Groups that license on login
     * also need site-user management, the system group is refused, and the deletion is then
     * audited.
     */
    private Object deleteGroupAction(IAuthenticatedUser user, int groupId,
                                           GroupChangeAuditEventDataBuilder auditEventDataBuilder) {
        m_permissionHelper.verifyActorIsAdmin(user, "delete group");

        Group group = m_groupDao.findBySiteAndId(user.getSiteId(), groupId);

        if (group == null) {
            throw new NotFoundException(CommonErrorCode.GROUP_NOT_FOUND, "Group not found, id = " + groupId);
        }

        auditEventDataBuilder.withGroupName(group.getName());
        auditEventDataBuilder.withGroupDomain(group.getDomainName());

        // Groups that grant licenses on login need the stronger site-user management right.
        if (group.getGrantLicenseMode() == GrantLicenseMode.ON_LOGIN) {
            m_permissionHelper.verifyCanManageSiteUsers(user, "delete group");
        }

        // The system group is refused only after the audit builder has its name and domain.
        if (group.getIsSystemGroup()) {
            throw new ForbiddenOperationException(GroupErrorCode.GROUP_CANNOT_BE_DELETED, "Cannot delete \"All Users\" group: id = " + groupId);
        }

        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        m_internalGroupActions.deleteGroup(tracker, user, group);

        IGroup iGroup = new GroupImpl(group, m_groupService.constructFullyQualifiedName(group.getDomainName(), group.getName()));
        m_userAuditingService.auditDeleteGroup(user.getUserId(), iGroup);
        return null;
    }

    /**
     * Body of the audited local-group creation. The new group's id and the LOCAL domain are added
     * to the audit builder once the group exists.
     */
    private GroupImpl _lambda$createLocalGroup$1(IAuthenticatedUser user, GrantLicenseMode grantLicenseMode,
            String groupName, SiteRole siteRole, GroupChangeAuditEventDataBuilder auditEventDataBuilder) {
        // Creating a local group requires an admin.
        m_permissionHelper.verifyActorIsAdmin(user, "create group");

        // Granting a license on login also requires permission to manage site users.
        if (grantLicenseMode == GrantLicenseMode.ON_LOGIN) {
            m_permissionHelper.verifyCanManageSiteUsers(user, "create group");
        }

        final Group group = m_internalGroupActions.createGroupInternal(user, IDomain.Family.LOCAL.getStrIdentifier(), groupName, siteRole, grantLicenseMode);

        auditEventDataBuilder.withGroupId(group.getId());
        auditEventDataBuilder.withGroupDomain(IDomain.Family.LOCAL.getStrIdentifier());

        String fullyQualifiedName = m_groupService.constructFullyQualifiedName(group.getDomain().getName(), group.getName());

        return new GroupImpl(group, fullyQualifiedName);
    }

    /**
     * Only system admin targets qualify. The hidden site user is created on the site found by
     * namespace, logged at info level and announced to observers after commit.
     */
    static final IUser createHiddenSiteUserForSystemAdmin_aroundBody0(UserManagementService service, IAuthenticatedUser user, String siteUrlNamespace, SystemUserId systemUserId) {
        service.m_permissionHelper.verifyActorIsSystemAdmin(user, "create hidden user");

        // find the site.
        ISite site = service.m_siteService.getSiteByUrlNamespace(siteUrlNamespace);

        // find the user and make sure they exist and are system admins.
        SystemUser sysUser = service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        if (!sysUser.isSystemAdmin()) {
            throw new InvalidParameterException(UserErrorCode.USER_CANNOT_AUTOCREATE_USER,
                    "User can only be automatically created for system admin");
        }

        User adminUser = service.m_internalUserActions.createHiddenSiteUserForSystemAdmin(user, site, sysUser);
        if (service.m_logger.isInfoEnabled())
            service.m_logger.info("Hidden site user is created for user '"
                    + sysUser.getName()
                    + "' on site '"
                    + site.getName()
                    + "'");

        // Unlike createLocalUserInternal, this notification sets no site luid.
        service.m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.created()
                .setActor(user)
                .setNewUserState(service.m_internalUserActions.getUnmodifiableUser(adminUser)));
        return UserImpl.getIUser(adminUser);
    }

    /**
     * Creates the All Users group, then the guest site user, then the default project owner, which
     * is returned.
     */
    static final IUser createInitialSiteUsersAndGroups_aroundBody2(UserManagementService service, IAuthenticatedUser user, int siteId) {
        service.m_permissionHelper.verifyActorIsSystemAdmin(user, "create site initial users and groups");

        ISite site = service.m_siteService.getSite(user, siteId);
        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();

        service.m_internalGroupActions.createAllUsersGroup(tracker, user, site);

        // The guest site user is indexed only when guest access is enabled on this site.
        boolean guestUserNeedsIndex = service.m_siteSettingsService.isGuestEnabledOnSite(siteId);
        service.m_internalUserActions.createSiteUserForGuest(tracker, user, site, guestUserNeedsIndex);

        User initialUserEntity = service.m_internalUserActions.importDefaultSiteDefaultProjectOwner(tracker, user, site);

        return UserImpl.getIUser(initialUserEntity);
    }

    /**
     * The builder starts with the group name; the lambda adds id and domain after creation.
     */
    static final IGroup createLocalGroup_aroundBody4(final UserManagementService service, final IAuthenticatedUser user, final String groupName, final SiteRole siteRole, final GrantLicenseMode grantLicenseMode) {
        final GroupChangeAuditEventDataBuilder auditEventDataBuilder = service.m_groupChangeAuditEventHelpers.getGroupEventDataBuilder(GroupChangeAuditEventData.GroupAuditEventType.GROUP_CREATE_EVENT);
        auditEventDataBuilder.withGroupName(groupName);

        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(user, auditEventDataBuilder, service.m_groupChangeAuditEventHelpers);

        return (IGroup) wrapper.audit(() -> service._lambda$createLocalGroup$1(user, grantLicenseMode, groupName,
                siteRole, auditEventDataBuilder));
    }

    /**
     * Each field is applied only when given and different: the friendly name by equality, the
     * email ignoring case and the site role through the IUser view. Admin status and password
     * apply whenever non-null. Any such change triggers a bulk notification over all the user's
     * site users; otherwise only this site user is reported.
     */
    static final IUser updateUser_aroundBody6(UserManagementService service, final IAuthenticatedUser authUser, final String siteNamespace, final SystemUserId systemUserId, final String email, final String friendlyName, final Boolean isSystemAdmin, final SiteRole siteRole, final String password, SiteUserAuthSetting authSetting) {
        // Since this does both system-level and user/site level changes, enforce that only one of these is specified.
        if (siteRole != null && isSystemAdmin != null) {
            throw new InvalidParameterException(CommonErrorCode.MUTUALLY_EXCLUSIVE_PARAMETERS_SPECIFIED, "siteRole" +
                    " and systemAdmin");
        }

        // Admin or system actors pass this gate; each field's helper then adds its own check.
        service.m_permissionHelper.verifyActorIsAdminOrSystem(authUser,"update user");
        SystemUser systemUserEntity =  service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        service.m_permissionHelper.verifyTargetUserIsNotGuest(systemUserEntity);
        // The target must have a membership on the named site, even when only system-level fields
        // change.
        User userEntity = service.m_userDao.findBySite(siteNamespace, systemUserId);
        if (userEntity == null) {
            throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND, "User " + systemUserEntity.getName() + " not found.");
        }
        boolean systemUserUpdated = false;

        // Snapshots are taken before any change so observers receive the old and new states.
        List<IUser> oldUsers = service.m_internalUserActions.getUnmodifiableUsers(systemUserEntity);
        IUser oldUser = service.m_internalUserActions.getUnmodifiableUser(userEntity);

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();

        if (friendlyName != null && ObjectUtils.notEqual(friendlyName, systemUserEntity.getFriendlyName())) {
            service.updateSystemUserFriendlyName(authUser, friendlyName, systemUserEntity, tracker);
            systemUserUpdated = true;
        }

        if (email != null && !email.equalsIgnoreCase(systemUserEntity.getEmail())) {
            service.updateSystemUserEmail(authUser, systemUserId, email, systemUserEntity, tracker);
            systemUserUpdated = true;
        }

        if (isSystemAdmin != null) {
            // Any non-null value counts as a system-level update, even if the status is already
            // the requested one.
            service.updateSystemAdminStatus(authUser, isSystemAdmin, systemUserEntity, tracker);
            systemUserUpdated = true;
        }

        if (siteRole != null && !UserImpl.getIUser(userEntity).getSiteRole().equals(siteRole)) {
            service.updateUserSiteRole(authUser, siteRole, systemUserEntity, userEntity, tracker);
            systemUserUpdated = true;
        }

        // The password is passed on as received, without decryption.
        if (password != null) {
            service.updateSystemUserPassword(authUser, password, systemUserEntity);
            systemUserUpdated = true;
        }

        // only update auth setting if it's not null and site SAML is enabled.
        // otherwise, just drop the update request.
        if (authSetting != null && service.m_authenticationConfigService.isSiteSAMLEnabled()) {
            service.m_siteSAMLConfigurationService.setUserAuthSetting(authUser, userEntity.getId(), authSetting);
        }

        IUser newUser = UserImpl.getIUser(userEntity);

        // The site luid is needed by both notification paths.
        String siteLuid = service.m_siteService.getSite(userEntity.getSiteId()).getLuid();

        // Notify listeners of two levels of changes
        if (systemUserUpdated) {
            List<IUser> newUsers = service.m_internalUserActions.getUnmodifiableUsers(systemUserEntity);
            service.m_observers.bulkNotify(
                    UserChangeMetadata.updated().setActor(authUser).setSiteLuid(siteLuid),
                    oldUsers,
                    newUsers);
        } else {
            service.m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.updated()
                    .setActor(authUser)
                    .setOldUserState(oldUser)
                    .setNewUserState(service.m_internalUserActions.getUnmodifiableUser(userEntity))
                    .setSiteLuid(siteLuid));
        }

        return newUser;
    }

    /**
     * Needs the right to change this user's settings and a local target. Nothing is notified or
     * audited when the name is unchanged; otherwise every membership is bulk-notified with
     * "system" as the site luid.
     */
    static final void updateUserFriendlyName_aroundBody8(UserManagementService service, IAuthenticatedUser authUser, SystemUserId systemUserId, String friendlyName) {
        service.m_permissionHelper.verifyCanChangeUserSettings(authUser, systemUserId, "friendly name");

        SystemUser systemUserEntity = service.m_internalUserActions.findSystemUserOrFail(systemUserId);

        List<IUser> oldUsers = service.m_internalUserActions.getUnmodifiableUsers(systemUserEntity);

        // if target user is from a external system, we need prevent user from updating the friendly name.
        service.m_permissionHelper.verifyTargetIsLocalUser(systemUserEntity);

        // ObjectUtils.notEqual treats two nulls as equal, so clearing an already-null name does
        // nothing.
        if (ObjectUtils.notEqual(friendlyName, systemUserEntity.getFriendlyName())) {
            IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
            service.m_internalUserActions.setSystemUserFriendlyName(tracker, systemUserEntity, friendlyName);

            List<IUser> newUsers = service.m_internalUserActions.getUnmodifiableUsers(systemUserEntity);
            service.m_observers.bulkNotify(
                    UserChangeMetadata.updated()
                            .setActor(authUser)
                            .setSiteLuid("system"),
                    oldUsers,
                    newUsers);

            service.m_userAuditingService.auditUpdateSystemUserFriendlyName(authUser.getUserId(), SystemUserImpl.getISystemUser(systemUserEntity));
        }
    }

    /**
     * Needs the right to change this user's settings. The new email goes to the system user and to
     * the site SAML configuration, then every membership is bulk-notified and the change audited.
     */
    static final void updateUserEmail_aroundBody10(UserManagementService service, IAuthenticatedUser authUser, SystemUserId systemUserId, String email) {
        service.m_permissionHelper.verifyCanChangeUserSettings(authUser, systemUserId, "email");

        SystemUser systemUserEntity = service.m_internalUserActions.findSystemUserOrFail(systemUserId);

        List<IUser> oldUsers = service.m_internalUserActions.getUnmodifiableUsers(systemUserEntity);

        // note that we do not enforce a check here that the target user is local.

        if (!email.equalsIgnoreCase(systemUserEntity.getEmail())) {
            IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
            service.m_internalUserActions.setSystemUserEmail(tracker, systemUserEntity, email);

            // update samlconfig email
            service.m_siteSAMLConfigurationService.setUserEmail(authUser, systemUserId, email);
            List<IUser> newUsers = service.m_internalUserActions.getUnmodifiableUsers(systemUserEntity);
            service.m_observers.bulkNotify(
                    UserChangeMetadata.updated()
                            .setActor(authUser)
                            .setSiteLuid("system"),
                    oldUsers,
                    newUsers);

            service.m_userAuditingService.auditUpdateSystemUserEmail(authUser.getUserId(), SystemUserImpl.getISystemUser(systemUserEntity));
        }
    }

    /**
     * Only the service process user may call. The name is validated against the user's current
     * domain, then both fields are set directly on the loaded entity, with no tracker, audit or
     * notification.
     */
    static final void updateUserNameAndEmail_aroundBody12(UserManagementService service, IAuthenticatedUser authUser, SystemUserId systemUserId, String name) {
        if (!authUser.isServiceProcessUser()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "User " + authUser.getName() + "must be a process user to update user name.");
        }

        SystemUser systemUserEntity = service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        service.m_internalUserActions.validateUserName(name, systemUserEntity.getDomain().getName());

        // The new name is also used, lower-cased, as the email address
        systemUserEntity.setName(name);
        systemUserEntity.setEmail(name.toLowerCase());
    }

    /**
     * Needs an admin or system actor. Setting active from any other state stamps the activation
     * time, setting unverified clears it, and other transitions keep it. Example: unverified →
     * active sets now; active → active keeps the old time.
     */
    static final void updateUserState_aroundBody14(UserManagementService service, IAuthenticatedUser authUser, SystemUserId systemUserId, ISystemUser.State state) {
        // Especially because this is so powerful, restrict to admin/site user management
        service.m_permissionHelper.verifyActorIsAdminOrSystem(authUser, "update user state");

        SystemUser systemUserEntity = service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        ISystemUser.State oldState = systemUserEntity.getState();
        systemUserEntity.setState(state);

        // set activation time when user becomes active.
        if (oldState != ISystemUser.State.active && state == ISystemUser.State.active) {
            systemUserEntity.setActivatedAt(new Date());
        }
        // clear activation time if reset to unverified state
        if (state == ISystemUser.State.unverified) {
            systemUserEntity.setActivatedAt(null);
        }
    }

    /**
     * The builder starts with only the group id; deleteGroupAction adds the name and domain once
     * the group is found.
     */
    static final void deleteGroup_aroundBody16(final UserManagementService service, final IAuthenticatedUser user, final int groupId) {
        final GroupChangeAuditEventDataBuilder auditEventDataBuilder = service.m_groupChangeAuditEventHelpers.getGroupEventDataBuilder(GroupChangeAuditEventData.GroupAuditEventType.GROUP_DELETE_EVENT);
        auditEventDataBuilder.withGroupId(groupId);
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(user, auditEventDataBuilder, service.m_groupChangeAuditEventHelpers);

        wrapper.audit(() -> service.deleteGroupAction(user, groupId, auditEventDataBuilder));
    }

    /**
     * Service process user only; a missing group is ignored, with no error and no audit.
     */
    static final void deleteGroupInternal_aroundBody18(final UserManagementService service, final IAuthenticatedUser user, final int groupId) {

        if (!user.isServiceProcessUser()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Calling user does not have permissions for deleteGroup method.");
        }

        final Group group = service.m_groupDao.findById(groupId);
        if (group != null) {
            IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
            service.m_internalGroupActions.deleteGroup(tracker, user, group);
        }
    }

    /**
     * Admin only; the internal group actions find the group and rename it.
     */
    static final void updateGroupName_aroundBody20(UserManagementService service, IAuthenticatedUser user, int id, String name) {
        service.m_permissionHelper.verifyActorIsAdmin(user, "update group name");
        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        service.m_internalGroupActions.updateGroupName(tracker, user, id, name);
    }

    /**
     * The admin and argument checks run inside the try, so the bulk tracker is open first and is
     * closed on every path.
     */
    static final void updateUsersGroupMembership_aroundBody22(UserManagementService service, final IAuthenticatedUser authUser,
                                                           final Set<Integer> userIds,
                                                           final Set<Integer> addToGroupIdSet,
                                                           final Set<Integer> removeFromGroupIdSet) {
        try (IBulkIndexingPendingItemsTracker tracker = service.m_trackerFactory.getBulkIndexingPendingItemsTracker()) {
            service.m_permissionHelper.verifyActorIsAdmin(authUser, "update group membership");

            Preconditions.checkArgument(userIds != null, "userIds cannot be null");
            Preconditions.checkArgument(addToGroupIdSet != null, "addToGroupIdSet cannot be null");
            Preconditions.checkArgument(removeFromGroupIdSet != null, "removeFromGroupIdSet cannot be null");
            // Both sets empty is rejected with IllegalArgumentException.
            Preconditions.checkArgument(!(addToGroupIdSet.isEmpty() && removeFromGroupIdSet.isEmpty()),
                    "At least one of addToGroupIdSet or removeFromGroupIdSet must be non-empty");

            // An id in both sets is rejected; for example add {4, 7} with remove {7} throws.
            if (!addToGroupIdSet.isEmpty() && !removeFromGroupIdSet.isEmpty()
                    && !Sets.intersection(removeFromGroupIdSet, addToGroupIdSet).isEmpty()) {
                throw new InvalidParameterException(UserErrorCode.USER_OVERLAPPED_GROUPID_IN_UPDATE,
                        "Overlapping group ID in addToGroupIdSet and removeFromGroupIdSet");
            }

            final boolean indexSiteUsers = service.m_app.getBool("vizportal.csv_user_mgmt.index_site_users");
            // The index setting is passed through, so the internal actions know whether to index
            // each user themselves.
            service.m_internalGroupActions.updateUsersGroupMembershipInternal(tracker, authUser, userIds, addToGroupIdSet, removeFromGroupIdSet, indexSiteUsers);

            // Without per-user indexing, reindex the site's children instead
            if (!indexSiteUsers) {
                service.m_logger.debug("Adding indexing for site ID: " + authUser.getSiteId());
                tracker.scheduleForIndexing(SearchIndexEntityType.SITE, IPendingSearchUpdate.IndexOperation.UPDATE_CHILDREN, authUser.getSiteId());
            }
        }
    }

    /**
     * Runs as the service process user without a logged-in actor. An unknown user name reports
     * InvalidPasswordException, the same as a wrong old password.
     */
    static final void updateExpiredPassword_aroundBody24(UserManagementService service, String username, String newEncryptedPassword, String oldEncryptedPassword, String keyId ){
        // Only update the password when the password expiration feature is enabled
        if (!service.m_localAuthenticationConfiguration.isPasswordExpirationFeatureEnabled()) {
            throw new InvalidParameterException(CommonErrorCode.FEATURE_NOT_ENABLED, "Log in to update the password.");
        }
        final IAuthenticatedUser serviceProcessUser = service.m_authorizationService.getAuthenticatedServiceProcessUser();
        ISystemUser systemUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> service.findLocalSystemUserForExpiredPassword(serviceProcessUser, username));

        if (systemUser == null) {
            throw new InvalidPasswordException();
        }
        service.updatePasswordInternal(serviceProcessUser, systemUser.getSystemUserId(), newEncryptedPassword, oldEncryptedPassword, keyId, true);

    }

    /**
     * The comparison uses the actor's own system user id, so an admin changing someone else's
     * password skips the old-password check.
     */
    static final void updatePassword_aroundBody26(UserManagementService service, IAuthenticatedUser authUser, SystemUserId systemUserId, String newEncryptedPassword, String oldEncryptedPassword, String keyId) {
        // The old password is checked only when users change their own password.
        boolean shouldCheckOldPassword = authUser.getUser().getSystemUser().getSystemUserId().equals(systemUserId);

        service.updatePasswordInternal(authUser, systemUserId, newEncryptedPassword, oldEncryptedPassword, keyId, shouldCheckOldPassword);
    }

    /**
     * Synchronizes a system user from Active Directory without adding it to a site.
     *
     * @param authUser The authenticated user.
     * @param ldapUser The ldap user details.
     * @param identityUuid The identity UUID corresponding to the system user.
     * @param actionResults The collector for any action results for the request.
     * @return The synchronized system user.
     */
    static SystemUser importSystemUserFromActiveDirectoryInternal(UserManagementService service,
            IAuthenticatedUser authUser, ILdapUser ldapUser, UUID identityUuid, 
            EnumSet<UserActionResultCode> actionResults) {
        
        // Needs Active Directory auth and the right to create system users with no site
        // membership; null is passed where the initial-user path passes true.
        service.m_permissionHelper.verifyIsActiveDirectoryAuth();
        service.m_permissionHelper.verifyCanCreateUnassociatedSystemUsers(authUser);

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        
        return service.m_syncActiveDirectoryGroupLogic.syncSystemUser(tracker, authUser, ldapUser, 
                identityUuid, null, actionResults);
    }

    /**
     * Finds the AD user, resolves or refreshes its identity UUID, then syncs the site user and
     * wraps it with the collected codes.
     */
    static IUserOperationResult importUserFromActiveDirectory(UserManagementService service,
            IAuthenticatedUser authUser, String possiblyQualifiedUsername, SiteRole siteRole, 
            Boolean admin) {
        service.m_logger.debug("Syncing system user={}", possiblyQualifiedUsername);
        ILdapUser ldapUser = service.findLdapUserOrThrow(possiblyQualifiedUsername);
        
        UUID identityUuid = service.registerOrUpdateIdentityUuid(authUser, ldapUser);

        EnumSet<UserActionResultCode> actionResults = 
                EnumSet.noneOf(UserActionResultCode.class);
        
        User user = service.importUserFromActiveDirectoryInternal(authUser, ldapUser, 
                identityUuid, siteRole, admin, actionResults);
        return new UserOperationResult(UserImpl.getIUser(user), actionResults);
    }

    /**
     * Checks Active Directory auth and site-user management. Any non-null admin value requires a
     * system admin actor, and siteRole with admin together is rejected. After the site user is
     * synced, true tries promotion and records its code; false demotes and records
     * ADMIN_STATUS_REMOVED.
     */
    static User importUserFromActiveDirectoryInternal(UserManagementService service,
            IAuthenticatedUser authUser, ILdapUser ldapUser, UUID identityUuid, SiteRole siteRole,
            Boolean admin, EnumSet<UserActionResultCode> actionResults) {
        service.m_permissionHelper.verifyIsActiveDirectoryAuth();
        service.m_permissionHelper.verifyCanManageSiteUsers(authUser, "import user " +
                "from Active Directory");

        if (admin != null && !authUser.isSystemAdmin()) {
            String missingPermissionMessage = "make site user system admin";
            throw new PermissionDeniedException(
                    CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, missingPermissionMessage);
        }

        if (siteRole != null && admin != null) {
            throw new InvalidParameterException(
                    CommonErrorCode.MUTUALLY_EXCLUSIVE_PARAMETERS_SPECIFIED, "siteRole and admin");
        }

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        // false is passed to syncUser as its sixth argument, as given.
        User user = service.m_syncActiveDirectoryGroupLogic.syncUser(tracker, authUser, ldapUser, 
                identityUuid, siteRole, false, actionResults);

        service.m_logger.info(String.format(
                "Auth user %s importing AD user %s (SiteRole: %s, IsAdmin: %s).",
                authUser.getName(), ldapUser.getUsername(), siteRole, admin));

        if (admin != null) {
            SystemUser systemUserEntity = user.getSystemUser();
            if (admin) {
                service.m_logger.debug(String.format(
                        "Promoting to system administrators a user with name %s.",
                        systemUserEntity.getName()));
                UserActionResultCode promotionResult =
                        service.m_internalUserActions.tryPromoteUserToSystemAdmin(tracker, authUser,
                                systemUserEntity);
                actionResults.add(promotionResult);
            } else {
                service.m_logger.debug(String.format(
                        "Demoting a user with name %s from system administrators back to users.",
                        systemUserEntity.getName()));
                service.m_internalUserActions.demoteUserFromSystemAdmin(tracker, authUser, 
                        systemUserEntity);
                actionResults.add(UserActionResultCode.ADMIN_STATUS_REMOVED);
            }
        }

        return user;
    }

    /**
     * Imports a site user from an external system using the specified email address and site role.
     *
     * @param authUser The authenticated user.
     * @param emailAddress The email address of the user to be imported.
     * @param siteRole The site role to which the user is to be imported.
     * @return The imported site user wrapped in an {@link IUserOperationResult}.
     */
    static IUserOperationResult importExternalUser(UserManagementService service,
            IAuthenticatedUser authUser, String emailAddress, SiteRole siteRole, 
            SiteUserAuthSetting authSetting) {
        // Needs external auth, site-user management and a target other than the actor, matched by
        // email address.
        service.m_permissionHelper.verifyIsExternalAuth();
        service.m_permissionHelper.verifyCanManageSiteUsers(authUser, 
                "import user by email");
        service.m_permissionHelper.verifyTargetUserIsNotSelfForExternalAuth(authUser, emailAddress);
        
        EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        User user = service.m_syncWithExternalSystemLogic.syncUser(tracker, authUser, emailAddress, 
                siteRole, authSetting, actionResults);
        return new UserOperationResult(UserImpl.getIUser(user), actionResults);
    }

    /**
     * Syncs the user through the external-system logic with the given external id, domain and
     * display name, and returns it with the collected codes.
     */
    static IUserOperationResult importExternalUserWithDetails(UserManagementService service,
            IAuthenticatedUser actor, String emailAddress, SiteRole siteRole, String externalId,
            String domain, String displayName) {
        EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        User user =
                service.m_syncWithExternalSystemLogic.syncExternalUser(
                        tracker, actor, emailAddress, siteRole, actionResults, externalId,
                        domain, displayName);
        return new UserOperationResult(UserImpl.getIUser(user), actionResults);
    }

    /**
     * Queues one SITE UPDATE_CHILDREN operation for the site on the given tracker.
     */
    static void addSiteForIndexing(UserManagementService service, 
            IPendingItemsTracker tracker, int siteID) {
        service.m_logger.debug("Adding indexing for site ID: " + siteID);
        tracker.scheduleForIndexing(SearchIndexEntityType.SITE, 
                IPendingSearchUpdate.IndexOperation.UPDATE_CHILDREN, siteID);
    }

    /**
     * Finds the AD user and resolves its identity before handing both to the internal initial-user
     * step.
     */
    static IUser importInitialUserFromActiveDirectory(UserManagementService service,
            IAuthenticatedUser serviceProcessUser, String possiblyQualifiedUsername) {
        service.m_logger.debug("Syncing system user={}", possiblyQualifiedUsername);
        ILdapUser ldapUser = service.findLdapUserOrThrow(possiblyQualifiedUsername);
        
        UUID identityUuid = service.registerOrUpdateIdentityUuid(serviceProcessUser, ldapUser);
        return service.importInitialUserFromActiveDirectoryInternal(serviceProcessUser, 
                ldapUser, identityUuid);
    }

    /**
     * Service process user and Active Directory auth only. The system user is synced with true
     * passed where the other AD path passes null, then the default-site user is created or reused.
     */
    static IUser importInitialUserFromActiveDirectoryInternal(UserManagementService service,
            IAuthenticatedUser serviceProcessUser, ILdapUser ldapUser, UUID identityUuid) {

        if (!serviceProcessUser.isServiceProcessUser()) {
            String errorString = "Only a service process user can create the initial user.";
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, 
                    errorString);
        }

        service.m_permissionHelper.verifyIsActiveDirectoryAuth();

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        
        EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
        SystemUser systemUser = 
                service.m_syncActiveDirectoryGroupLogic.syncSystemUser(tracker, serviceProcessUser, 
                ldapUser, identityUuid, true, actionResults);
        
        return service.createInitialUserForSystemUser(tracker, serviceProcessUser, systemUser); 
    }

    /**
     * An unresolvable name throws SYSTEM_USER_NOT_FOUND and guests cannot be added; the internal
     * action receives the role, a null argument and the result set.
     */
    static IUserOperationResult addUserToSite(UserManagementService service,
            IAuthenticatedUser authUser, String possiblyQualifiedUsername, SiteRole role) {

        service.m_permissionHelper.verifyCanManageSiteUsers(authUser, "add user to site");

        SystemUser systemUser = service.m_internalUserActions.resolveSystemUser(possiblyQualifiedUsername);
        if (systemUser == null) {
            throw new NotFoundException(CommonErrorCode.SYSTEM_USER_NOT_FOUND);
        }

        service.m_permissionHelper.verifyTargetUserIsNotGuest(systemUser);

        EnumSet<UserActionResultCode> actionResults = 
                EnumSet.noneOf(UserActionResultCode.class);

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        User siteUserEntity =
                service.m_internalUserActions.addUserToSite(tracker, authUser, systemUser, role, 
                        null, actionResults);
        
        return new UserOperationResult(UserImpl.getIUser(siteUserEntity), actionResults);
    }

    /**
     * Fails with IllegalStateException unless the server has exactly one site; system admins or
     * the process user may call it.
     */
    static void ensureExplicitMemberOfDefaultSite(UserManagementService service,
            IAuthenticatedUser authUser) {
        String errMsg = "expected single site   ";
        Preconditions.checkState(service.m_siteService.getSiteCount(authUser) == 1, errMsg);

        service.m_permissionHelper.verifyActorIsSystemAdminOrProcessUser(authUser, 
                "ensure default site membership");

        // Give every system user that lacks it an explicit membership in the default site.
        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        service.m_internalUserActions.ensureDefaultSiteMembershipForAllSystemUsers(tracker, authUser);
    }

    /**
     * Fails with IllegalStateException unless more than one site exists; then system admins are
     * given site memberships by the internal actions.
     */
    static void ensureSystemAdminsHaveSiteMembership(UserManagementService service,
            IAuthenticatedUser authUser) {
        String errMsg = "expected multiple sites";
        Preconditions.checkState(service.m_siteService.getSiteCount(authUser) > 1, errMsg);
        
        service.m_permissionHelper.verifyActorIsSystemAdminOrProcessUser(authUser, 
                "ensure site membership of system admins");
        service.m_internalUserActions.ensureSystemAdminsHaveSiteMembership(authUser);
    }

    /**
     * System admin only; the target is found by system user id and the shared updateAdminStatus
     * applies the change.
     */
    static UserActionResultCode updateSystemUserAdminStatus(UserManagementService service,
            IAuthenticatedUser authUser, SystemUserId systemUserId, boolean admin) {
        service.m_permissionHelper.verifyActorIsSystemAdmin(authUser, 
                "give or revoke system admin rights (system user)");

        SystemUser systemUserEntity = service.m_internalUserActions.findSystemUserOrFail(systemUserId);

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        return service.updateAdminStatus(tracker, authUser, systemUserEntity, admin);
    }

    /**
     * System admin only; the site user is found on the actor's site and its system user's admin
     * status is changed.
     */
    static UserActionResultCode updateUserAdminStatus(UserManagementService service,
            IAuthenticatedUser authUser, int userId, boolean admin) {
        service.m_permissionHelper.verifyActorIsSystemAdmin(authUser, 
                "give or revoke system admin rights (site users)");

        User userEntity = service.m_internalUserActions.findSiteUserOrFail(authUser, userId);
        SystemUser systemUserEntity = userEntity.getSystemUser();

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        return service.updateAdminStatus(tracker, authUser, systemUserEntity, admin);
    }

    /**
     * System admin only. The audit event uses the system user's search id as its user id, and the
     * delete runs inside the audit lambda.
     */
    static Set<UserActionResultCode> deleteSystemUser(UserManagementService service,
            IAuthenticatedUser authUser, SystemUserId targetSystemUserId) {

        service.m_permissionHelper.verifyActorIsSystemAdmin(authUser, "delete server users");
        EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
        // Audit Logging
        UserChangeAuditEventDataBuilder auditEventDataBuilder =
                new UserChangeAuditEventDataBuilder(
                        UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
        auditEventDataBuilder.withUserId(targetSystemUserId.getSearchId());
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authUser,
                auditEventDataBuilder, service.m_userChangeAuditEventHelpers);

        return wrapper.audit(() -> {
            return service.deleteSystemUserAction(authUser, targetSystemUserId, actionResults);
        });
    }

    /**
     * Only the service process user may call. The site user's id and role go into the audit event
     * before the delete.
     */
    static void deleteUserForDeleteSite(UserManagementService service,
            IAuthenticatedUser authUser, int targetUserId) {

        if (!authUser.isServiceProcessUser()) {
            String errorString = "Only a service process user can delete user unconditionally";
            throw new PermissionDeniedException(
                    CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, errorString);
        }

        User targetUser = service.m_userDao.findById(targetUserId);
        // Audit Logging
        UserChangeAuditEventDataBuilder auditEventDataBuilder =
                new UserChangeAuditEventDataBuilder(
                        UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
        auditEventDataBuilder.withUserId(targetUser.getId());
        auditEventDataBuilder.withSiteRole(targetUser.getSiteRole().getStrIdentifier());
        
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authUser, 
                auditEventDataBuilder, service.m_userChangeAuditEventHelpers);

        wrapper.audit(() -> {
            return service.deleteUserForDeleteSiteAction(authUser, targetUser);
        });
    }

    static Set<UserActionResultCode> deleteUser(UserManagementService service,
            IAuthenticatedUser authUser, int targetUserId) {
        
        // Defer the datasource constraint checks while the user is being deleted.
        service.m_deleteUserLogic.deferDatasourceConstraints();

        // The permission check comes after the constraint deferral, inside the same transaction.
        service.m_permissionHelper.verifyCanManageSiteUsers(authUser, "delete user");

        
        // Audit Logging
        UserChangeAuditEventDataBuilder auditEventDataBuilder =
                new UserChangeAuditEventDataBuilder(
                        UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
        auditEventDataBuilder.withUserId(targetUserId);
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authUser, 
                auditEventDataBuilder, service.m_userChangeAuditEventHelpers);
        return wrapper.audit(() -> {
            return service.deleteUserAction(authUser, targetUserId);
        });
    }

    /**
     * The audit event uses the site user id; the system admin check happens inside the audited
     * action.
     */
    static Set<UserActionResultCode> deleteSiteUserOfSystemAdmin(UserManagementService service,
            IAuthenticatedUser authUser, int targetUserId) {
        // Audit Logging
        UserChangeAuditEventDataBuilder auditEventDataBuilder =
                new UserChangeAuditEventDataBuilder(
                        UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
        auditEventDataBuilder.withUserId(targetUserId);
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authUser, 
                auditEventDataBuilder, service.m_userChangeAuditEventHelpers);
        return wrapper.audit(() -> {
            return service.deleteSiteUserOfSystemAdminAction(authUser, targetUserId);
        });
    }

    /**
     * Needs the right to change this user's settings and a non-guest target. A null localeId is
     * stored, clearing the preference; a non-null id must be supported.
     */
    static void updateUserLocale(UserManagementService service, IAuthenticatedUser authUser, 
            SystemUserId systemUserId, String localeId) {
        service.m_permissionHelper.verifyCanChangeUserSettings(authUser, systemUserId, "locale");

        SystemUser systemUser = service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        service.m_permissionHelper.verifyTargetUserIsNotGuest(systemUser);
        
        if (localeId != null && !service.m_i18nService.isSupportedLocaleId(localeId)) {
            throw new InvalidParameterException(CommonErrorCode.LOCALE_NOT_SUPPORTED,
                    String.format("The provided locale '%s' is not supported", localeId));
        }

        // A preference row is created when the user has none, so the first setting can always be
        // stored.
        UserPref userPref = service.m_internalUserActions.findOrCreateUserPref(systemUser);
        userPref.setLocaleId(localeId);        
    }

    /**
     * Offsets are minutes; -840 and 720 are −14 and +12 hours. Values outside that range throw
     * before any lookup.
     */
    static void updateUserLocalTimeZoneData(UserManagementService service, IAuthenticatedUser authUser, 
            Integer timeZoneOffset, String timeZoneId, boolean isUserSetTimeZone) {
        
        // Validate time zone offset. Offset should be within [-840, 720].
        if (timeZoneOffset != null && (timeZoneOffset > 720 || timeZoneOffset < -840)) {
            throw new InvalidParameterException(CommonErrorCode.LANGUAGE_NOT_SUPPORTED,
                    String.format("The time zone offset '%s' is out of range [-840, 720]", timeZoneOffset));
        }

        // The target is always the actor's own system user.
        SystemUserId systemUserId = authUser.getUser().getSystemUser().getSystemUserId();
        
        // Call permission helper.
        service.m_permissionHelper.verifyCanChangeUserSettings(authUser, systemUserId, "local_timezone_offset");

        // Get system user.
        SystemUser systemUser = service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        service.m_permissionHelper.verifyTargetUserIsNotGuest(systemUser);

        // Get/set user preferences.
        UserPref userPref = service.m_internalUserActions.findOrCreateUserPref(systemUser);

        // The id must match one of TimeZone.getAvailableIDs exactly. For example Europe/Paris
        // passes, while a null, empty or misspelled id does not.
        if (Strings.isNullOrEmpty(timeZoneId) ||
            Arrays.stream(TimeZone.getAvailableIDs()).noneMatch(realTzId -> realTzId.equals(timeZoneId))) {
            // A null, empty or unknown time zone id is rejected when set by the user; a guessed one
            // falls back to the server's GUI time zone.
            if (isUserSetTimeZone) {
                throw new InvalidParameterException(CommonErrorCode.Invalid_Time_Zone_Id,
                        String.format("'%s is not a valid time zone id'", timeZoneId));
            }
            service.m_logger.warn(String.format("The client system guessed the user time zone as %s, but java does not recognize this time zone", timeZoneId));
            // A guessed zone that Java does not recognize falls back to the server's GUI time
            // zone.
            String tz = service.m_timeZoneService.getGUITimeZone().getID();
            userPref.setLocalTimeZoneName(tz);
        }
        else {
            userPref.setLocalTimeZoneName(timeZoneId);
        }
        // The user-set flag is stored in every accepted case, including the fallback.
        userPref.setIsUserSetTimeZone(isUserSetTimeZone);
    }

    /**
     * Needs the right to change this user's settings and a non-guest target; null clears the
     * language.
     */
    static void updateUserLanguage(UserManagementService service, IAuthenticatedUser authUser,
            SystemUserId systemUserId, String language) {
        service.m_permissionHelper.verifyCanChangeUserSettings(authUser, systemUserId, "language");

        SystemUser systemUser = service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        service.m_permissionHelper.verifyTargetUserIsNotGuest(systemUser);
        
        if (language != null && !service.m_i18nService.isSupportedLanguage(language)) {
            throw new InvalidParameterException(CommonErrorCode.LANGUAGE_NOT_SUPPORTED,
                    String.format("The provided language '%s' is not supported", language));
        }

        UserPref userPref = service.m_internalUserActions.findOrCreateUserPref(systemUser);
        userPref.setLanguageId(language);        
    }

    /**
     * Needs the right to change this user's settings and a non-guest target; null clears the start
     * page, other values must pass WebSecurityUtils.isValidRelativeURL.
     */
    static final void updateUserStartPage_aroundBody102(UserManagementService self, IAuthenticatedUser actor,
                                                        SystemUserId userId, String startPage) {

        self.m_permissionHelper.verifyCanChangeUserSettings(actor, userId, "start page");
        SystemUser user = self.m_internalUserActions.findSystemUserOrFail(userId);
        self.m_permissionHelper.verifyTargetUserIsNotGuest(user);
        if(startPage != null && !WebSecurityUtils.isValidRelativeURL(startPage)) {
            throw new InvalidParameterException(CommonErrorCode.INVALID_START_PAGE,
                                                String.format("The provided start page '%s' is invalid", startPage));
        }

        // Create a dummy entry if one didn't exist
        UserPref userPrefs = self.m_internalUserActions.findOrCreateUserPref(user);
        userPrefs.setStartPage(startPage);
    }

    /**
     * Moves a site user's system user to another domain. The domain is created if needed, a
     * matching system user in it is found or created, the site user is repointed, and the old
     * domain is deleted if no system users remain. Equal domain ids end the call early.
     */
    static final void updateSiteUserDomain_aroundBody104(UserManagementService self, IAuthenticatedUser actor,
                                                         int userId,
                                                         String domainName, String domainShortName,
                                                         String domainFamily, String newAuthUserId) {

        self.m_permissionHelper.verifyActorIsAdminOrSystem(actor, "update site user domain");

        User userEntity = self.m_userDao.findById(userId);
        SystemUser systemUserEntity = userEntity.getSystemUser();

        // Prevent SystemAdminUser from switching to a different domain
        self.m_permissionHelper.verifyTargetUserIsNotSystemAdmin(systemUserEntity);

        // ensureDomainExists returns a wrapper, and the entity comes from getStructuralObject.
        Domain desiredDomain = (Domain) self.m_domainService
                .ensureDomainExists(domainName, domainShortName, domainFamily)
                .getStructuralObject();
        Domain originalDomain = systemUserEntity.getDomain();

        if (originalDomain.getId().equals(desiredDomain.getId())) {
            // No work to be done. We can return at this point.
            return;
        }

        IPendingItemsTracker tracker = self.m_trackerFactory.getPendingItemsTracker();
        SystemUser desiredSystemUserEntity = self.m_internalUserActions.findOrCreateSystemUserInDomain(
                tracker, actor, systemUserEntity, desiredDomain, newAuthUserId);

        // Point the site user at the system user in the desired domain.
        self.m_internalUserActions.setSiteUsersSystemUser(actor, tracker, userEntity,
                                                             desiredSystemUserEntity);

        // If no system users remain in the original domain, delete that domain.
        if (self.m_systemUserDao.getSystemUserCountByDomainId(originalDomain.getId()) == 0) {
            self.m_domainDao.deleteById(originalDomain.getId());
        }
    }

    /**
     * Always targets the actor's own system user; guests are refused, and the mode is stored as
     * its string identifier.
     */
    static final void updateDisplayMode_aroundBody106(UserManagementService self, IAuthenticatedUser authUser,
                                                      IUserPref.DisplayMode mode) {
        SystemUser user = self.m_internalUserActions.findSystemUserOrFail(
                authUser.getUser().getSystemUser().getSystemUserId());
        self.m_permissionHelper.verifyTargetUserIsNotGuest(user);

        // Create a dummy entry if one didn't exist
        UserPref userPrefs = self.m_internalUserActions.findOrCreateUserPref(user);
        userPrefs.setDisplayMode(mode.getStrIdentifier());
    }

    /**
     * Unlicenses only the overflow. Example: quota 10 with 13 licensed users unlicenses 3 users
     * from the quota roles. A site without a quota, or within it, is left alone, and too few
     * candidates raise UserQuotaTooLowException.
     */
    static final void unlicenseUsersExceedingSiteQuota_aroundBody108(UserManagementService self,
                                                                     IAuthenticatedUser authUser, int siteId) {
        ISite site = self.m_siteService.getSite(authUser, siteId);

        if (!site.isUserQuotaEnabled()) {
            self.m_logger.info(String.format("Site '%S' does not have a user quota, " +
                    "skipping users unlicensing", siteId));
            return;
        }
        // Counts users per tiered site role for this one site with no filters, then takes this
        // site's entry.
        int currentLicensedUsers = self.m_userService.getUserCountByTieredSiteRoleForSites(authUser,
                Lists.newArrayList(siteId), EnumSet.noneOf(UsersFilter.class)).get(siteId);

        // Equal counts are within quota, so nothing is unlicensed.
        if (site.getUserQuota() >= currentLicensedUsers) {
            self.m_logger.info(String.format("Site '%S' has enough licenses, " +
                    "skipping users unlicensing", siteId));
            return;
        }

        Set<SiteRole> siteRolesToUnlicense = UserUtils.getQuotaSiteRoles();
        int usersToUnlicense = currentLicensedUsers - site.getUserQuota();
        
        self.m_logger.debug("Attempting to unlicense " + usersToUnlicense + " users due to user quota limitation.");

        try {
            self.m_userService.unlicenseUsersByQuota(authUser, siteId, siteRolesToUnlicense,
                    usersToUnlicense);
        } catch (UserService.CannotFindEnoughUsersToUnlicenseException e) {
            self.m_logger.error(ExceptionUtils.getMessage(e));
            throw new UserQuotaTooLowException(SiteErrorCode.SITE_INVALID_QUOTA,
                    String.format("Site '%d' does not have enough " +
                            "licenses for '%d' users", siteId, site.getUserQuota()));
        }
    }

    /**
     * Needs the system actor. Picks _system, or else workgroupadmin, across all domains, removes
     * it from every group via a cross-site query, unlicenses it without a license check, renames
     * it into the local domain and queues the system user for reindexing.
     */
    static final void initializeInternalSystemUser_aroundBody110(UserManagementService self,
                                                                 IAuthenticatedUser serviceProcessUser) {
        self.m_permissionHelper.verifyActorIsSystem(serviceProcessUser, "initialize internal system user");

        // Use "_system" if available, with a fallback to "workgroupadmin".
        User user = self.m_userDao.findByNameAcrossAllDomains("_system");
        if (user == null) {
            user = self.m_userDao.findByNameAcrossAllDomains("workgroupadmin");
        }

        if (self.m_logger.isDebugEnabled()) {
            self.m_logger.debug(
                    "Found user {} in domain {} of family {}", user.getSystemUser().getName(),
                    user.getSystemUser().getDomain().getName(),
                    user.getSystemUser().getDomain().getFamily());
        }

        Domain local = (Domain) self.m_domainService.getLocalDomain(serviceProcessUser)
                                               .getStructuralObject();
        final int internalSystemUserId = user.getId();
        self.m_crossSiteQueryHandler.makeCrossSiteQuery("Action performed by serviceProcessUser, need " +
                                                   "to make it cross-site.", () ->
                                                       self.removeInternalSystemUserFromGroups(internalSystemUserId));
        // UNLICENSED is set without a license check.
        self.m_internalUserActions.setUserSiteRoleNoLicenseCheck(user, SiteRole.UNLICENSED);


        SystemUser systemUserEntity = user.getSystemUser();

        // Rename the internal system user to "_system" and move it into the local domain.
        // Either way, this operation should be idempotent.
        systemUserEntity.setName("_system");
        systemUserEntity.setDomain(local);
        self.m_trackerFactory.getPendingItemsTracker().scheduleForIndexing(
            SearchIndexEntityType.SYSTEM_USER,
            IPendingSearchUpdate.IndexOperation.UPDATE_CHILDREN, systemUserEntity.getSystemUserId().getSearchId());
    }

    /**
     * Returns the first existing site user when the system user has any. Only a user with none
     * gets a new unlicensed user on the default site, which is announced after commit and audited.
     */
    static final IUser createInitialUserForSystemUser_aroundBody112(UserManagementService self,
                                                                    IPendingItemsTracker tracker,
                                                                    IAuthenticatedUser serviceProcessUser,
                                                                    SystemUser systemUserEntity) {

        List<User> users = self.m_userDao.findUsers(systemUserEntity.getSystemUserId());

        User userEntity = null;
        if(users.isEmpty()) {
            userEntity = self.m_internalUserActions.createSiteUserUnlicensed(tracker,
                               serviceProcessUser,
                               self.m_siteService.getDefaultSite().getId(),
                               systemUserEntity);
            self.m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.created()
                    .setActor(serviceProcessUser)
                    .setNewUserState(self.m_internalUserActions.getUnmodifiableUser(userEntity)));

            self.m_userAuditingService.auditCreateSiteUser(
                    serviceProcessUser.getUserId(),
                    UserImpl.getIUser(userEntity));
        } else {
            userEntity = users.get(0);
        }

        return UserImpl.getIUser(userEntity);
    }

    /**
     * Needs a system admin and a license that allows guests. A missing ENABLE_GUEST setting
     * becomes InternalServerErrorException. The guest system user is then reindexed when enabling,
     * or removed from the index when disabling.
     */
    static final void setGuestUserEnabled_aroundBody114(UserManagementService self, IAuthenticatedUser user,
                                                        boolean enable) {
        if (!user.isSystemAdmin()) {
            throw new PermissionDeniedException(
                    CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Calling user must be a system admin");
        }

        if (!self.m_serverLicenseService.allowsGuest()) {
            throw new ForbiddenOperationException(CommonErrorCode.GUEST_LICENSE_UNAVAILABLE,
                    "Updating guest setting is not permitted by license");
        }

        try {
            self.m_globalSettingService.setBoolean(user, GlobalSetting.Setting.ENABLE_GUEST, enable);
        } catch (NoSuchElementException ex) {
            throw new InternalServerErrorException(
                    String.format("Global setting '%s' does not exist",
                            GlobalSetting.Setting.ENABLE_GUEST));
        }

        ISystemUser guestSystemUser =
                CheckedExceptionHandler.wrapUserVisibilityException(() ->
                        self.findGuestSystemUser(user));
        IPendingSearchUpdate.IndexOperation operation = enable
                ? IPendingSearchUpdate.IndexOperation.UPDATE_CHILDREN
                : IPendingSearchUpdate.IndexOperation.DELETE;

        self.m_trackerFactory.getPendingItemsTracker().scheduleForIndexing(
            SearchIndexEntityType.SYSTEM_USER,
            operation, guestSystemUser.getSystemUserId().getSearchId());
    }

    /**
     * Does nothing when adding support users is disabled. All support users are checked for owned
     * content first, so either none are deleted or all are, each under its own audit event.
     */
    static final void deleteSupportUsers_aroundBody116(UserManagementService self, IAuthenticatedUser actor) {
        if (!self.m_internalUserActions.isAddSupportUserEnabled()) {
            return;
        }

        self.m_permissionHelper.verifyCanManageSiteUsers(actor, "delete support users");

        List<User> supportUsers = self.m_userDao.findAllUsersOfRoles(
            actor.getSiteId(), Arrays.asList(SiteRole.SUPPORT_USER));
        for (User supportUser : supportUsers) {
            if(self.m_deleteUserLogic.doesUserOwnAnyContent(actor, supportUser.getId())) {
                self.m_logger.info(
                    "Support User " + supportUser.getId() + " owns content on site " + actor.getSiteId());
                throw new ForbiddenOperationException(UserErrorCode.SUPPORT_USERS_OWN_CONTENT,
                                                      "One or more support users own content on this site.");
            }
        }

        // Deletion starts only after every support user passed the content check.
        self.m_logger.info(supportUsers.size() + " Support Users being deleted from site " + actor.getSiteId());
        for (User supportUser : supportUsers) {
            final EnumSet<UserActionResultCode> actionResults =
                    EnumSet.noneOf(UserActionResultCode.class);
            IPendingItemsTracker tracker = self.m_trackerFactory.getPendingItemsTracker();
            final UserChangeAuditEventDataBuilder auditEventDataBuilder =
                new UserChangeAuditEventDataBuilder(UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
            auditEventDataBuilder.withUserId(supportUser.getId());
            auditEventDataBuilder.withSiteRole(supportUser.getSiteRole().getStrIdentifier());

            AuditHistoryEventWrapper auditEvent = new AuditHistoryEventWrapper(actor,
                auditEventDataBuilder, self.m_userChangeAuditEventHelpers);
            auditEvent.audit(() ->
                self.deleteSupportUserAction(tracker, actor, supportUser, actionResults));
        }
    }

    /**
     * Needs the feature enabled and local auth. Unknown users, users without email and guests
     * return silently. An existing token blocks a new one until it is 5 minutes old or expired; it
     * is then deleted by guid, and a zero count stops this request. The new token is saved and
     * emailed.
     */
    static final void generatePasswordResetToken_aroundBody118(UserManagementService self, String username) {

        // check if the feature is enabled.
        if(!self.m_authenticationConfigService.isPasswordResetEnabled()) {
            throw new ForbiddenOperationException(
                CommonErrorCode.FEATURE_NOT_ENABLED,
                "Password Reset feature disabled");
        }

        // check if the server is using local auth.
        if(!self.m_authenticationConfigService.isLocalAuth()) {
            throw new ForbiddenOperationException(
                CommonErrorCode.OPERATION_REQUIRES_LOCAL_AUTH_TYPE,
                "Api can only be called on local auth servers");
        }

        IAuthenticatedUser serviceProcessUser =
                self.m_authorizationService.getAuthenticatedServiceProcessUser();

        // check if the user exists.
        ISystemUser systemUser =
            CheckedExceptionHandler.wrapUserVisibilityException(() ->
                self.findLocalSystemUserForReset(serviceProcessUser, username) );
        // These cases return without error, so the caller gets the same outcome as for a user who
        // was emailed.
        if(systemUser == null || systemUser.getEmail() == null || systemUser.isGuest()) {
            return;
        }

        // check if token already exists in the database.
        SystemUserId systemUserId = systemUser.getSystemUserId();
        PasswordResetToken tokenFromDb = self.m_passwordResetTokenDao.findBySystemUserId(systemUserId);

        if(tokenFromDb != null) {
            long now = new Date().getTime();
            long expiryTime = tokenFromDb.getExpiresAt().getTime();

            if(self.isRequestPastTimeLimit(now, expiryTime)) {
                if(self.m_passwordResetTokenDao.deleteByGuid(tokenFromDb.getGuid()) == 0) {
                    // This thread did not delete the token; another password reset request
                    // is handling it.
                    return;
                }
            } else {
                return;
            }
        }

        // create a password reset token object.
        PasswordResetToken tokenEntity = new PasswordResetToken();

        // save the password reset token in the database
        String secret = self.savePasswordResetToken(tokenEntity, systemUserId);

        // create and send the email
        self.m_passwordResetEmailHelper.createAndSendPasswordResetEmail(systemUser,
            tokenEntity.getGuid(), secret);
    }

    /**
     * Validation throws on any bad token, so the lookups below find a token. The token is deleted
     * before the password is decrypted.
     */
    static final void resetPassword_aroundBody120(UserManagementService self, String passwordResetTokenString,
                                                  String encryptedPassword, String encryptionToken) {

        // de-serialise token
        self.validatePasswordResetTokenString(passwordResetTokenString);
        PasswordResetTokenSerializer serializer =
            new PasswordResetTokenSerializer(passwordResetTokenString);


        PasswordResetToken tokenEntity =
            self.m_passwordResetTokenDao.findByGuid(serializer.getGuid());
        IAuthenticatedUser serviceProcessUser =
            self.m_authorizationService.getAuthenticatedServiceProcessUser();

        // Delete token
        self.m_passwordResetTokenDao.deleteByGuid(tokenEntity.getGuid());

        String decryptedPassword;
        try {
            decryptedPassword = self.m_sessionService.decrypt(encryptionToken, encryptedPassword, true);
        } catch (MissingDataException e) {
            self.m_logger.debug(e.getMessage());
            throw new ForbiddenOperationException(
                CommonErrorCode.ENCRYPTION_TOKEN_NOT_FOUND,
                "Encryption token not valid");
        }

        // The private overload sets the password without further checks and audits the change as
        // the service process user.
        self.updatePassword(serviceProcessUser, tokenEntity.getSystemUserId(), decryptedPassword);
    }

    static final void updateUserImageData_aroundBody122(UserManagementService self, IAuthenticatedUser authUser,
                                                        SystemUserId systemUserId, byte[] userImage) {
        // Permission is checked after the first log line; the second line is logged only when the
        // check passes.
        self.m_logger.info(String.format (
                "Updating user image data for user %s, first verifying permission", systemUserId));
        // verify permissions
        self.m_permissionHelper.verifyCanChangeUserSettings(authUser, systemUserId, "profilePicture");

        self.m_logger.info(String.format("User %d has permission to update image for user with id %s",
                                    authUser.getUserId(), systemUserId));

        SystemUser systemUser = self.m_internalUserActions.findSystemUserOrFail(systemUserId);
        // We notify the full set of users associated with this change to ensure everyone is updated
        List<IUser> preModificationUsers = self.m_internalUserActions.getUnmodifiableUsers(systemUser);

        // This is a MUTATING operation - we update image data on the SystemUser object
        self.m_internalUserActions.updateSystemUserImage(systemUser, userImage);
        // The second snapshot is taken after the image change so observers get old and new states
        // for every membership.
        List<IUser> postModificationUsers = self.m_internalUserActions.getUnmodifiableUsers(systemUser);

        self.m_observers.bulkNotify(UserChangeMetadata.updated()
            .setActor(authUser)
            .setSiteLuid("system"),
            preModificationUsers, postModificationUsers
        );

        // Audit
        self.m_userAuditingService.auditUpdateSystemUserImage(
                authUser.getUserId(),
                SystemUserImpl.getISystemUser(systemUser));
    }

    /**
     * Under a bulk tracker: when a license is needed, every session is deleted; otherwise role
     * counts are refreshed, system admin site roles set and users above capacity unlicensed.
     * Returns true only when no license is needed.
     */
    static final boolean updateUsersBasedOnCurrentLicenseStatus_aroundBody124(UserManagementService self) {
        try(IBulkIndexingPendingItemsTracker tracker =
                self.m_trackerFactory.getBulkIndexingPendingItemsTracker()) {

            boolean licenseNeeded = self.m_serverLicenseService.needLicense();
            IAuthenticatedUser serviceProcessUser =
                    self.m_authorizationService.getAuthenticatedServiceProcessUser();

            if (licenseNeeded) {
                self.m_sessionService.deleteAllSessions(serviceProcessUser);
            } else {
                self.m_internalUserActions.refreshLicensingRoleCount();
                self.m_internalUserActions.setSystemAdminSiteRoles(tracker, serviceProcessUser);
                self.m_internalUserActions.unlicenseUsersOverLicenseCapacity(serviceProcessUser);
            }

            return !licenseNeeded;
        }
    }

    /**
     * Async job-worker for importing users
     */
    @VisibleForTesting
    final class ImportUsersFromCsvAsyncWorker implements IAsyncWorker
    {
        /**
         * Import settings captured when the job is created and passed to the import logic for
         * every row.
         */
        private final SiteUserAuthSetting m_authSetting;
        private final IAuthenticatedUser m_authUser;
        private final File m_csvFile;
        /**
         * Default site role handed to the import logic with each run.
         */
        private final SiteRole m_siteRoleDefault;
        private final Boolean m_systemAdminDefault;
        /**
         * Language for the localized summary and file validation messages.
         */
        private final ILanguageCode m_languageCode;

        /**
         * Only stores the values; nothing is checked until execute runs.
         */
        @VisibleForTesting
        ImportUsersFromCsvAsyncWorker(SiteUserAuthSetting authSetting,
                                              IAuthenticatedUser authUser,
                                              File csvFile,
                                              SiteRole siteRoleDefault,
                                              Boolean systemAdminDefault,
                                              ILanguageCode languageCode)
        {
            m_authSetting = authSetting;
            m_authUser = authUser;
            m_csvFile = csvFile;
            m_siteRoleDefault = siteRoleDefault;
            m_systemAdminDefault = systemAdminDefault;
            m_languageCode = languageCode;
        }

        @Override
        public IAsyncJob.Type getType()
        {
            return IAsyncJob.Type.IMPORT_USERS;
        }

        @Override
        public void execute(IJobProgressHandler jobProgress) throws Exception
        {
            // Created outside the try so the finally block can always publish it, even after a
            // failure.
            final ImportFromCsvResult importResult = new ImportFromCsvResult();
            try (IBulkIndexingPendingItemsTracker bulkIndexer = m_trackerFactory.getBulkIndexingPendingItemsTracker())
            {
                // A permission failure is caught below like other errors and ends up in the
                // published result.
                m_permissionHelper.verifyCanManageSiteUsers(m_authUser, "import users to site from CSV file");

                // Make sure file is correct and valid
                if (!isValidCsvFile(jobProgress, m_csvFile, importResult, m_languageCode))
                {
                    // A rejected file returns early; finally still publishes its errors and
                    // deletes the file.
                    return;
                }

                ProgressAwareInputStream progressAwareInputStream = new ProgressAwareInputStream(new BOMInputStream(new FileInputStream(m_csvFile)),
                        jobProgress, m_csvFile.length());

                InputStreamReader csvReader = new InputStreamReader(progressAwareInputStream, "UTF-8");

                final char recordDelimiter = ',';
                final char escapeChar = '"';
                // Comma separator and double-quote quoting, the same settings as the other CSV
                // readers.
                try (CsvReader csv = new CsvReader(csvReader, recordDelimiter, escapeChar, '\0'))
                {
                    m_logger.info(String.format("Importing users from csv file (Site Role: %s, Sys Admin: %s)", m_siteRoleDefault, m_systemAdminDefault));
                    m_importFromCsvLogic.importUsersFromCsv(bulkIndexer, m_authUser, csv.iterator(), m_authSetting, importResult, m_siteRoleDefault, m_systemAdminDefault, m_languageCode);
                }
            }
            catch (DomainException e)
            {
                importResult.addError(0, "unknown", e);
            }
            catch (Exception e)
            {
                m_logger.error("importUsersFromCsv: Import from csv file failed", e);
                importResult.addError(-1, "unknown", new InternalServerErrorException());
            }
            finally
            {
                // Runs on every path, so results are published and deletion of the uploaded file
                // is attempted after each run.
                handleImportCsvResults(jobProgress, m_csvFile, importResult, m_languageCode);
            }

        }

    }
}
