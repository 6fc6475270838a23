/*
 * Imports a user onto the caller's site from UserActionParams and records each outcome in an
 * EnumSet of result codes that the caller supplies. Depending on what already exists, it creates a
 * new system user, attaches an existing system user to the site, or updates an existing site user.
 * Each @Transactional method packs its arguments into a matching closure and hands it, with a
 * static join point, to Spring's transaction aspect. That aspect's around advice then runs the
 * matching static body method inside a transaction. The branch methods pass through the same
 * advice with REQUIRED propagation, so they join the transaction the entry point opened.
 */
package com.elverel.domain.user.service;

import com.tableau.core.config.IAppConfig;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.CredentialIdentifierType;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.SystemUserIdentity;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.impl.UserActionParams;
import com.elverel.domain.user.service.observers.UserChangeMetadata;
import com.elverel.domain.user.service.observers.UserChangesObservationSupport;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

@Component
public class ImportSiteUserLogic
{
    final Logger m_logger = LoggerFactory.getLogger(ImportSiteUserLogic.class);

    final IAppConfig m_appConfig;
    /**
     * Its isLegacyIdentityMatchingDisabled flag decides whether newly created system users also
     * get an identity record.
     */
    final IUserIdentityConfiguration m_userIdentityConfiguration;
    /**
     * Does most of the lookups and writes. This class only orders those calls and gathers the
     * result codes they return.
     */
    final InternalUserActions m_internalUserActions;
    /**
     * Used only on the existing-site-user path, for the guest, system-admin and self checks.
     */
    final UserActionPermissionHelper m_permissionHelper;
    /**
     * Stores the per-user auth setting after external and SAML imports, keyed by the resulting
     * User id.
     */
    final ISiteSAMLConfigurationService m_siteSAMLConfigurationService;
    /**
     * Receives the created-user notice from createSiteLocalUser, which is delivered only after the
     * surrounding transaction commits.
     */
    final UserChangesObservationSupport m_observers;
    final ISiteService m_siteService;
    /**
     * Looks up or registers identity UUIDs, but only for site-local users created on the SAML
     * path.
     */
    final IUserIdentityService m_userIdentityService;
    final IPendingItemsTrackerFactory m_trackerFactory;

    // Join points handed to the transaction aspect's around advice
    private static JoinPoint.StaticPart s_importUserJoinPoint;
    private static JoinPoint.StaticPart s_importExternalUserJoinPoint;
    private static JoinPoint.StaticPart s_importSAMLUserForSpecificSiteJoinPoint;
    private static JoinPoint.StaticPart s_onNotExistingUserJoinPoint;
    private static JoinPoint.StaticPart s_onExistingSystemUserJoinPoint;
    private static JoinPoint.StaticPart s_onExistingUserJoinPoint;

    /**
     * Runs once when the class is initialized, so the join points exist before any instance can
     * reach a transactional method.
     */
    static
    {
        initJoinPoints();
    }

    /**
     * Spring injects every collaborator here. All fields are final, so nothing needs to be set
     * after construction.
     */
    @Autowired
    public ImportSiteUserLogic(
            IAppConfig appConfig,
            IUserIdentityConfiguration userIdentityConfiguration,
            InternalUserActions internalUserActions,
            UserActionPermissionHelper permissionHelper,
            ISiteSAMLConfigurationService siteSAMLConfigurationService,
            UserChangesObservationSupport observers,
            ISiteService siteService,
            IUserIdentityService userIdentityService,
            IPendingItemsTrackerFactory trackerFactory) throws Exception
    {
        m_appConfig = appConfig;
        m_userIdentityConfiguration = userIdentityConfiguration;
        m_internalUserActions = internalUserActions;
        m_permissionHelper = permissionHelper;
        m_siteSAMLConfigurationService = siteSAMLConfigurationService;
        m_observers = observers;
        m_siteService = siteService;
        m_userIdentityService = userIdentityService;
        m_trackerFactory = trackerFactory;
    }

    /**
     * Looks up by the full UserActionParams and is used only by importUser. The external and SAML
     * paths look up the site user by user name alone.
     */
    User findUser(IAuthenticatedUser authUser, UserActionParams userData)
    {
        return m_internalUserActions.findUser(authUser, userData);
    }

    /**
     * A null result means that no system user matches. importUserInternal branches on that, and
     * the SAML path uses it to refuse duplicates.
     */
    SystemUser findSystemUser(IAuthenticatedUser authUser, UserActionParams userData)
    {
        return m_internalUserActions.findSystemUser(authUser, userData);
    }

    /**
     * General import entry point. REQUIRED joins a transaction the caller already has, or starts
     * one, and rollbackFor = Exception.class also rolls back on checked exceptions. The work
     * itself runs in importUserBody.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    User importUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, UserActionParams userActionParams, EnumSet<UserActionResultCode> actionResults)
    {
        AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
        // The array order (this, tracker, authUser, params, results) is the order
        // ImportUserClosure reads from its state. Reordering either side breaks the casts there.
        Object[] args = new Object[] { this, tracker, authUser, userActionParams, actionResults };
        return (User) aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
                new ImportUserClosure(args), s_importUserJoinPoint);
    }

    /**
     * Like importUser, except the site user is found by name only, and afterwards the SAML auth
     * setting is stored for whichever User results. The work runs in importExternalUserBody.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    User importExternalUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, UserActionParams userActionParams, EnumSet<UserActionResultCode> actionResults)
    {
        AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
        Object[] args = new Object[] { this, tracker, authUser, userActionParams, actionResults };
        return (User) aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
                new ImportExternalUserClosure(args), s_importExternalUserJoinPoint);
    }

    /**
     * Creates a site-local account for a SAML user, or throws if the name is already taken. The
     * work runs in importSAMLUserForSpecificSiteBody.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public User importSAMLUserForSpecificSite(IPendingItemsTracker tracker, IAuthenticatedUser authUser, UserActionParams userActionParams, EnumSet<UserActionResultCode> actionResults)
    {
        AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
        Object[] args = new Object[] { this, tracker, authUser, userActionParams, actionResults };
        return (User) aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
                new ImportSAMLUserForSpecificSiteClosure(args), s_importSAMLUserForSpecificSiteJoinPoint);
    }

    /**
     * Picks a branch from what already exists. If there is no site user and no system user, both
     * are created. If only a system user is found, it is updated and added to the site. If a site
     * user is found, it is updated in place. For example, existingUser null with a non-null
     * findSystemUser takes onExistingSystemUser.
     */
    private User importUserInternal(IPendingItemsTracker tracker, IAuthenticatedUser authUser, UserActionParams userActionParams, EnumSet<UserActionResultCode> actionResults, User existingUser)
    {
        if(existingUser == null)
        {
            // Searched only when no site user was found, so a site user always wins over a
            // matching system user.
            SystemUser systemUser = findSystemUser(authUser, userActionParams);
            if(systemUser == null)
            {
                // These calls go through the transaction advice too, because each public method
                // invokes it directly. Under REQUIRED they run in the import's transaction, so an
                // exception that propagates out of them rolls back that transaction.
                return onNotExistingUser(tracker, authUser, userActionParams, actionResults);
            }
            else
            {
                return onExistingSystemUser(tracker, authUser, userActionParams, systemUser, actionResults);
            }
        }
        else
        {
            return onExistingUser(tracker, authUser, userActionParams, existingUser, actionResults);
        }
    }

    /**
     * Creates a system user with its domain and password, optionally adds an identity and
     * system-admin promotion, then adds the user to the site. The work runs in
     * onNotExistingUserBody.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public User onNotExistingUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, UserActionParams newUsersData, EnumSet<UserActionResultCode> actionResults)
    {
        AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
        Object[] args = new Object[] { this, tracker, authUser, newUsersData, actionResults };
        return (User) aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
                new OnNotExistingUserClosure(args), s_onNotExistingUserJoinPoint);
    }

    /**
     * The args array has six slots here: systemUser sits in slot 4 and actionResults moves to slot
     * 5, as OnExistingSystemUserClosure expects.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public User onExistingSystemUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, UserActionParams updateUsersData, SystemUser systemUser, EnumSet<UserActionResultCode> actionResults)
    {
        AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
        Object[] args = new Object[] { this, tracker, authUser, updateUsersData, systemUser, actionResults };
        return (User) aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
                new OnExistingSystemUserClosure(args), s_onExistingSystemUserJoinPoint);
    }

    /**
     * Same six-slot layout, with the site User in slot 4, as OnExistingUserClosure reads it.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public User onExistingUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, UserActionParams updateUsersData, User user, EnumSet<UserActionResultCode> actionResults)
    {
        AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
        Object[] args = new Object[] { this, tracker, authUser, updateUsersData, user, actionResults };
        return (User) aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
                new OnExistingUserClosure(args), s_onExistingUserJoinPoint);
    }

    /**
     * Builds a passwordless site-local account in order: system user, optional identity,
     * unlicensed site user, then the requested role. Each step needs the entity made by the one
     * before it.
     */
    private User createSiteLocalUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, UserActionParams userActionParams, EnumSet<UserActionResultCode> actionResults)
    {
        m_logger.debug("Creating site local user: " +  userActionParams.getQualifiedName());
        // Create the SystemUser without a password.
        SystemUser systemUser = m_internalUserActions.createLocalSystemUserWithoutPassword(tracker, authUser,
                userActionParams.getUserName(), userActionParams.getDisplayName(), userActionParams.getEmail());
        // Result codes are added as each step succeeds, so the set shows how far creation got.
        actionResults.add(UserActionResultCode.SYSTEM_USER_CREATED);

        // Only when legacy matching is off does the new system user get an identity. Its UUID is
        // reused if one is already registered for this user name.
        if (m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled())
        {
            UUID identityUuid = registerIdentityUuid(authUser, userActionParams.getUserName(), userActionParams.getExternalId());
            m_internalUserActions.createSystemUserIdentity(tracker, authUser, systemUser, identityUuid);
            actionResults.add(UserActionResultCode.SYSTEM_USER_IDENTITY_CREATED);
        }

        // Create the User (unlicensed) on the current site.
        User siteUser = m_internalUserActions.createSiteUserUnlicensed(tracker, authUser, authUser.getSiteId(), systemUser);
        // The site user is created on authUser.getSiteId(), so the account always lands on the
        // caller's own site.
        actionResults.add(UserActionResultCode.SITE_USER_CREATED);

        // Once the new User has been created and is unlicensed, set it to desired role (if any).
        SiteRole siteRole = userActionParams.getSiteRole();

        // Skipped for null or UNLICENSED, because the user was just created unlicensed and nothing
        // would change.
        if (siteRole != null && siteRole != SiteRole.UNLICENSED)
        {
            m_logger.debug(String.format("Updating user with name %s site role to %s.",
                    systemUser.getName(),
                    siteRole.getStrIdentifier()));

            // SiteRoleChangeReason.USER_CREATED marks this as part of creation rather than a later
            // update.
            UserActionResultCode roleChangeResult = m_internalUserActions.tryUpdateUserSiteRole(tracker, authUser, siteUser,
                    siteRole, SiteRoleChangeReason.USER_CREATED);

            // tryUpdateUserSiteRole reports through its returned code. Every code except NO_CHANGE
            // is added to actionResults.
            if (roleChangeResult != UserActionResultCode.NO_CHANGE)
            {
                m_logger.debug(String.format("User role change for %s failed: %s", systemUser.getName(), roleChangeResult.toString()));
                actionResults.add(roleChangeResult);
            }
        }

        // Notify observers about user creation
        m_observers.notifyObserversAfterTransactionCommit(
                UserChangeMetadata.created()
                        .setActor(authUser)
                        .setNewUserState(m_internalUserActions.getUnmodifiableUser(siteUser)));

        // Observers receive an unmodifiable view taken after the role step, so it carries the
        // final role.
        return siteUser;
    }

    /**
     * Looks up the identity for the user name under "default" with credential type USERNAME. Only
     * if none is found does it register one, passing the external ID wrapped in an Optional that
     * is empty when the ID is null.
     */
    private UUID registerIdentityUuid(IAuthenticatedUser authenticatedUser, String username, String externalId)
    {
        UUID identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier(authenticatedUser, "default", CredentialIdentifierType.USERNAME, username);
        if (identityUuid == null)
        {
            m_logger.info("Identity for record {} doesn't exist, proceeding to create one.", username);
            identityUuid = m_userIdentityService.registerUserIdentity(authenticatedUser, username, null,
                    Optional.ofNullable(externalId));
        }

        return identityUuid;
    }

    // Method bodies run by the closures inside the transaction aspect's around advice
    static final User importUserBody(ImportSiteUserLogic logic, IPendingItemsTracker tracker,
                                     IAuthenticatedUser authUser, UserActionParams userActionParams,
                                     EnumSet actionResults)
    {
        // Lookup and dispatch run in the same transaction, so the existence check and the writes
        // that depend on it are not split.
        User user = logic.findUser(authUser, userActionParams);
        return logic.importUserInternal(tracker, authUser, userActionParams, actionResults, user);
    }

    static final User importExternalUserBody(ImportSiteUserLogic logic, IPendingItemsTracker tracker,
                                             IAuthenticatedUser authUser, UserActionParams userActionParams,
                                             EnumSet actionResults)
    {
        // Only the user name decides whether a site user exists; the other fields in the params
        // play no part in this lookup.
        User existingUser = logic.m_internalUserActions.findUser(authUser, userActionParams.getUserName());
        User siteUser = logic.importUserInternal(tracker, authUser, userActionParams, actionResults, existingUser);
        // Runs after importUserInternal so the User id exists, including for a user created
        // moments earlier on the same path.
        logic.m_siteSAMLConfigurationService.setUserAuthSetting(authUser, siteUser.getId(), userActionParams.getAuthSetting());
        return siteUser;
    }

    static final User importSAMLUserForSpecificSiteBody(ImportSiteUserLogic logic, IPendingItemsTracker tracker,
                                                        IAuthenticatedUser authUser, UserActionParams userActionParams,
                                                        EnumSet actionResults)
    {
        // This path only creates: an existing site user or a matching system user leads to the
        // exception below rather than to an update.
        User existingUser = logic.m_internalUserActions.findUser(authUser, userActionParams.getUserName());
        // Create the site local account only if no site user and system user with the same name exists already
        if(existingUser == null && logic.findSystemUser(authUser, userActionParams) == null)
        {
            // Unlike onNotExistingUserBody, the account gets no password or domain, and it starts
            // unlicensed before its role is applied.
            User siteUser = logic.createSiteLocalUser(tracker, authUser, userActionParams, actionResults);
            logic.m_siteSAMLConfigurationService.setUserAuthSetting(authUser, siteUser.getId(), userActionParams.getAuthSetting() );
            return siteUser;
        }
        else
        {
            // The exception leaves the advice, so under rollbackFor = Exception.class the
            // transaction is rolled back.
            throw new ForbiddenOperationException(UserErrorCode.USER_ALREADY_EXISTS, "User already exists: " + userActionParams.getUserName());
        }
    }

    /**
     * Order matters: the system user must exist before its identity, promotion and site membership
     * can refer to it. The identity UUID comes straight from the params here, whereas
     * createSiteLocalUser looks one up or registers it.
     */
    static final User onNotExistingUserBody(ImportSiteUserLogic logic, IPendingItemsTracker tracker,
                                            IAuthenticatedUser authUser, UserActionParams newUsersData,
                                            EnumSet actionResults)
    {
        // The isDebugEnabled guard avoids building the qualified-name string when debug logging is
        // off.
        if(logic.m_logger.isDebugEnabled())
        {
            logic.m_logger.debug("User to be created: " +  newUsersData.getQualifiedName());
        }
        // Create SystemUser
        SystemUser systemUserEntity = logic.m_internalUserActions.createSystemUserWithDomain(tracker, authUser,
                newUsersData.getDomainName(), newUsersData.getUserName(), newUsersData.getDisplayName(), newUsersData.getEmail(),
                newUsersData.getExternalId(), newUsersData.getPassword());

        actionResults.add(UserActionResultCode.SYSTEM_USER_CREATED);

        if (logic.m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled())
        {
            SystemUserIdentity systemUserIdentity = logic.m_internalUserActions.createSystemUserIdentity(tracker, authUser,
                    systemUserEntity, newUsersData.getIdentityUuid());

            logic.m_logger.debug("Registered identity={} for systemUserId={}", systemUserIdentity.getId(), systemUserEntity.getSystemUserId());
            actionResults.add(UserActionResultCode.SYSTEM_USER_IDENTITY_CREATED);
        }

        // Promote System User
        if (Boolean.TRUE.equals(newUsersData.isSystemAdmin()))
        {
            // Boolean.TRUE.equals treats a null isSystemAdmin as false, so promotion happens only
            // when it is explicitly requested. The returned code is always recorded, whatever its
            // value.
            UserActionResultCode promotionResult = logic.m_internalUserActions.tryPromoteUserToSystemAdmin(tracker, authUser,
                    systemUserEntity);
            actionResults.add(promotionResult);
        }

        // Add system user to current site
        return logic.m_internalUserActions.addUserToSite(
                tracker,
                authUser,
                systemUserEntity,
                newUsersData.getSiteRole(),
                newUsersData.getAuthSetting(),
                actionResults
        );
    }

    /**
     * Same sequence as the new-user path minus creation: the system user is updated first, then
     * optionally promoted, then given a User on the site with the requested role and auth setting.
     */
    static final User onExistingSystemUserBody(ImportSiteUserLogic logic, IPendingItemsTracker tracker,
                                               IAuthenticatedUser authUser, UserActionParams updateUsersData,
                                               SystemUser systemUser, EnumSet actionResults)
    {
        if(logic.m_logger.isDebugEnabled())
        {
            logic.m_logger.debug("System User to be updated: " +  updateUsersData.getQualifiedName());
        }
        // updateSystemUser is handed actionResults, so its codes land in the same set the caller
        // reads.
        logic.m_internalUserActions.updateSystemUser(tracker, authUser, updateUsersData, systemUser, actionResults);

        // Promote System user
        if (Boolean.TRUE.equals(updateUsersData.isSystemAdmin()))
        {
            UserActionResultCode promotionResult = logic.m_internalUserActions.tryPromoteUserToSystemAdmin(tracker, authUser,
                    systemUser);
            actionResults.add(promotionResult);
        }

        // addUserToSite also receives actionResults, so site-level outcomes are recorded next to
        // the system-user ones.
        User userEntity = logic.m_internalUserActions.addUserToSite(
                tracker,
                authUser,
                systemUser,
                updateUsersData.getSiteRole(),
                updateUsersData.getAuthSetting(),
                actionResults
        );

        return userEntity;
    }

    /**
     * Updates a User already on the site. The guest check runs before any write. When a role is
     * requested, the target must also not be a system admin or the caller.
     */
    static final User onExistingUserBody(ImportSiteUserLogic logic, IPendingItemsTracker tracker,
                                         IAuthenticatedUser authUser, UserActionParams updateUsersData,
                                         User user, EnumSet actionResults)
    {
        logic.m_logger.debug("Site User to be updated: " + updateUsersData.getQualifiedName());

        logic.m_permissionHelper.verifyTargetUserIsNotGuest(user);

        // The system user is reached through the site User, so the name and email updates apply to
        // the account behind it.
        SystemUser systemUser = user.getSystemUser();
        logic.m_internalUserActions.updateSystemUser(tracker, authUser, updateUsersData, systemUser, actionResults);

        // Updates site role
        SiteRole newSiteRole = updateUsersData.getSiteRole();
        // A null role leaves the current role unchanged and skips the admin and self checks.
        if (newSiteRole != null)
        {
            logic.m_permissionHelper.verifyTargetUserIsNotSystemAdmin(user);
            logic.m_permissionHelper.verifyTargetUserIsNotSelf(authUser, user);
            SiteRole currentSiteRole = UserImpl.getIUser(user).getSiteRole();
            // No role call is made when the requested role equals the current one or the system
            // user is a system admin. For example, requesting the role the user already has adds
            // nothing to actionResults.
            if (!currentSiteRole.equals(newSiteRole) && !systemUser.isSystemAdmin())
            {
                UserActionResultCode roleChangeResult = logic.m_internalUserActions.tryUpdateUserSiteRole(tracker, authUser,
                        user, newSiteRole, SiteRoleChangeReason.UPDATE_USER_ACTION);
                if (roleChangeResult != UserActionResultCode.NO_CHANGE)
                {
                    actionResults.add(roleChangeResult);
                }
            }
        }

        // Promote user to system admin
        if (Boolean.TRUE.equals(updateUsersData.isSystemAdmin()))
        {
            // Promotion runs after the role step, and its code is always recorded.
            UserActionResultCode promotionResult = logic.m_internalUserActions.tryPromoteUserToSystemAdmin(tracker, authUser, systemUser);
            actionResults.add(promotionResult);
        }

        // The test covers the whole set, including codes added by updateSystemUser or by the
        // caller before this method ran. Any one of the three codes triggers a single reindex of
        // this User.
        if (actionResults.contains(UserActionResultCode.USER_DISPLAY_NAME_UPDATED)
                || actionResults.contains(UserActionResultCode.USER_EMAIL_UPDATED)
                || actionResults.contains(UserActionResultCode.SITE_ROLE_ASSIGNED))
        {
            if(logic.m_logger.isDebugEnabled())
            {
                logic.m_logger.debug("User " + user.getSystemUser().getQualifiedName() + " was updated");
            }

            // Indexing is requested only for this path. The creation paths above do not schedule
            // it here.
            tracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, user.getId());
        }

        // Returns the same User that was passed in, not a reloaded copy.
        return user;
    }

    /**
     * Builds one static join point per transactional method. Each holds the kind method-execution,
     * the modifiers, name, declaring type, colon-separated parameter types and names, an empty
     * exception list and the return type. Changing a method's parameters means changing its entry
     * here too.
     */
    private static void initJoinPoints()
    {
        Factory factory = new Factory("ImportSiteUserLogic.java", ImportSiteUserLogic.class);
        // The modifier strings follow java.lang.reflect.Modifier: 0 for the package-private
        // importUser and importExternalUser, 1 for the public methods.
        s_importUserJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("0", "importUser", "com.elverel.domain.user.service.ImportSiteUserLogic",
                "com.elverel.domain.search.IPendingItemsTracker:com.elverel.domain.user.IAuthenticatedUser:com.elverel.domain.user.service.impl.UserActionParams:java.util.EnumSet",
                "tracker:authUser:userActionParams:actionResults", "", "com.elverel.domain.user.entity.User"),
                109);
        s_importExternalUserJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("0", "importExternalUser",
                "com.elverel.domain.user.service.ImportSiteUserLogic",
                "com.elverel.domain.search.IPendingItemsTracker:com.elverel.domain.user.IAuthenticatedUser:com.elverel.domain.user.service.impl.UserActionParams:java.util.EnumSet",
                "tracker:authUser:userActionParams:actionResults", "", "com.elverel.domain.user.entity.User"),
                122);
        s_importSAMLUserForSpecificSiteJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "importSAMLUserForSpecificSite",
                "com.elverel.domain.user.service.ImportSiteUserLogic",
                "com.elverel.domain.search.IPendingItemsTracker:com.elverel.domain.user.IAuthenticatedUser:com.elverel.domain.user.service.impl.UserActionParams:java.util.EnumSet",
                "tracker:authUser:userActionParams:actionResults", "", "com.elverel.domain.user.entity.User"),
                139);
        s_onNotExistingUserJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onNotExistingUser",
                "com.elverel.domain.user.service.ImportSiteUserLogic",
                "com.elverel.domain.search.IPendingItemsTracker:com.elverel.domain.user.IAuthenticatedUser:com.elverel.domain.user.service.impl.UserActionParams:java.util.EnumSet",
                "tracker:authUser:newUsersData:actionResults", "", "com.elverel.domain.user.entity.User"), 178);
        // These last two entries list SystemUser or User before EnumSet, matching the six-argument
        // signatures of onExistingSystemUser and onExistingUser.
        s_onExistingSystemUserJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onExistingSystemUser",
                "com.elverel.domain.user.service.ImportSiteUserLogic",
                "com.elverel.domain.search.IPendingItemsTracker:com.elverel.domain.user.IAuthenticatedUser:com.elverel.domain.user.service.impl.UserActionParams:com.elverel.domain.user.entity.SystemUser:java.util.EnumSet",
                "tracker:authUser:updateUsersData:systemUser:actionResults", "",
                "com.elverel.domain.user.entity.User"), 217);
        s_onExistingUserJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onExistingUser",
                "com.elverel.domain.user.service.ImportSiteUserLogic",
                "com.elverel.domain.search.IPendingItemsTracker:com.elverel.domain.user.IAuthenticatedUser:com.elverel.domain.user.service.impl.UserActionParams:com.elverel.domain.user.entity.User:java.util.EnumSet",
                "tracker:authUser:updateUsersData:user:actionResults", "",
                "com.elverel.domain.user.entity.User"), 240);
    }
}
