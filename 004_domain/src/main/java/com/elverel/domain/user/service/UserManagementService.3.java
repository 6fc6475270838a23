package com.elverel.domain.user.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.auditing.events.AuditHistoryEventWrapper;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserOperationResult;
import com.elverel.domain.user.IUpdateSiteMembershipOperationResult;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserOperationResult;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.SystemUserImpl;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.audit.IUserAuditingService;
import com.elverel.domain.user.auditevent.UserChangeAuditEventData;
import com.elverel.domain.user.auditevent.UserChangeAuditEventDataBuilder;
import com.elverel.domain.user.auditevent.UserChangeAuditEventHelpers;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserManagementService implements IUserManagementService
{
    private final Logger m_logger = LoggerFactory.getLogger(UserManagementService.class);

    private final IUserDao m_userDao;
    private final IUserAuditingService m_userAuditingService;
    private final ISiteService m_siteService;
    private final InternalUserActions m_internalUserActions;
    private final DeleteUserLogic m_deleteUserLogic;
    private final UserActionPermissionHelper m_permissionHelper;
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
    private final UserChangeAuditEventHelpers m_userChangeAuditEventHelpers;

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public UserActionResultCode resetLoginRateLimitingOnSiteUser(IAuthenticatedUser requestingUser, Integer siteUserId)
    {
        SystemUser systemUser = m_internalUserActions.findSystemUserOrFail(siteUserId);
        // The user is looked up before permissions are checked, so an unknown id fails before any
        // permission or blocklisting check.
        m_permissionHelper.verifyActorCanResetRateLimit(requestingUser, systemUser);
        m_permissionHelper.verifyIsBlocklistingEnabled();

        return resetLoginRateLimiting(requestingUser, systemUser);
    }

    private UserActionResultCode resetLoginRateLimiting(IAuthenticatedUser requestingUser, SystemUser systemUser)
    {
        boolean didResetLoginRateLimiting = m_internalUserActions.resetLoginRateLimiting(systemUser);

        // The reset is audited only when something was actually reset. Otherwise NO_CHANGE is
        // returned.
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

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public Date getNextPasswordValidationAttemptDate(String username)
    {
        SystemUser systemUser = m_internalUserActions.findSystemUserOrFail(username);
        // The next attempt date is returned only if this check passes.
        m_permissionHelper.verifyLoginRateLimitAlreadyExpired(systemUser);
        return systemUser.getNextPasswordValidationAttemptDate();
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public UserActionResultCode updateUserSiteRole(
            IAuthenticatedUser authenticatedUser,
            int userId,
            SiteRole siteRole,
            SiteRoleChangeReason reason)
    {
        UserChangeAuditEventDataBuilder auditEventDataBuilder =
                new UserChangeAuditEventDataBuilder(UserChangeAuditEventData.UserAuditEventType.USER_UPDATE_EVENT);
        auditEventDataBuilder.withUserId(userId);
        auditEventDataBuilder.withSiteRole(siteRole.getStrIdentifier());
        AuditHistoryEventWrapper auditEventWrapper =
                new AuditHistoryEventWrapper(authenticatedUser, auditEventDataBuilder, m_userChangeAuditEventHelpers);

        // The permission checks run inside the audited action, so any exception they throw passes
        // through the wrapper's audit call.
        return auditEventWrapper.audit(() -> {
            m_permissionHelper.verifyActorIsSiteAdmin(authenticatedUser, "update a user's site role");
            m_permissionHelper.verifyTargetUserIsNotSystemAdmin(m_userDao, userId);
            User user = m_internalUserActions.findUserOrFail(userId);

            return m_internalUserActions.tryUpdateUserSiteRole(authenticatedUser, user, siteRole, reason);
        });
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
    public IUser updateUserSiteRoleWithNewTransaction(
            IAuthenticatedUser authenticatedUser,
            int userId,
            String siteNamespace,
            SystemUserId systemUserId,
            SiteRole siteRole,
            int auditingUserId)
    {
        // REQUIRES_NEW suspends the caller's transaction. This update commits or rolls back on its
        // own, independent of the caller. The wrapper is built from the actor's id and the site
        // namespace rather than from the authenticated user.
        UserChangeAuditEventDataBuilder auditEventDataBuilder =
                new UserChangeAuditEventDataBuilder(UserChangeAuditEventData.UserAuditEventType.USER_UPDATE_EVENT_BY_POLICY);
        auditEventDataBuilder.withUserId(userId);
        auditEventDataBuilder.withSiteRole(siteRole.getStrIdentifier());
        AuditHistoryEventWrapper auditEventWrapper =
                new AuditHistoryEventWrapper(authenticatedUser.getUserId(), siteNamespace, auditEventDataBuilder, m_userChangeAuditEventHelpers);

        // The audited action returns the updated user, which is cast back to IUser.
        return (IUser)auditEventWrapper.audit(() -> {
            m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "update a user's site role");
            return m_internalUserActions.updateUserSiteRoleWithNewTransaction(systemUserId, userId, siteRole, auditingUserId);
        });
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateGroupMinimumSiteRole(IAuthenticatedUser authenticatedUser, int groupId, SiteRole minimumSiteRole,
            GrantLicenseMode grantLicenseMode)
    {
        // The auth mode is checked before the actor's rights.
        m_permissionHelper.verifyIsLocalOrHybridOrADServerAuth();
        m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "update group minimum site role");

        m_internalUserActions.updateGroupMinimumSiteRole(authenticatedUser, groupId, minimumSiteRole, grantLicenseMode);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public Collection<IUpdateSiteMembershipOperationResult> updateServerUserSiteMembership(
            IAuthenticatedUser authenticatedUser,
            SystemUserId systemUserId,
            Map<Integer, SiteRole> addToSiteRoles,
            Set<Integer> removeFromSiteIds)
    {
        return updateServerUsersSiteMembershipInternal(authenticatedUser, systemUserId, addToSiteRoles, removeFromSiteIds);
    }

    private Collection<IUpdateSiteMembershipOperationResult> updateServerUsersSiteMembershipInternal(
            IAuthenticatedUser authenticatedUser,
            SystemUserId systemUserId,
            Map<Integer, SiteRole> addToSiteRoles,
            Set<Integer> removeFromSiteIds)
    {
        m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "update user site membership");

        Set<Integer> addToSiteIds = addToSiteRoles.keySet();

        // Reject any site that appears in both the add map and the remove set, because one request
        // cannot both add and remove the same site. Empty inputs skip the intersection. For
        // example, adding {3, 4} and removing {4} fails here.
        if (!addToSiteRoles.isEmpty() && !removeFromSiteIds.isEmpty() && !Sets.intersection(removeFromSiteIds, addToSiteIds).isEmpty())
        {
            throw new InvalidParameterException(UserErrorCode.USER_OVERLAPPED_SITEID_IN_UPDATE, "Overlapping site ID in addToSiteRoles and removeFromSiteIds");
        }

        // All requested site ids, both added and removed, are verified before the target user is
        // loaded.
        m_siteService.verifySiteIds(authenticatedUser, Sets.union(removeFromSiteIds, addToSiteIds));
        SystemUser systemUserEntity = m_internalUserActions.findSystemUserOrFail(systemUserId);
        // Guests and system admins cannot have their site membership changed here.
        m_permissionHelper.verifyTargetUserIsNotGuest(systemUserEntity);
        m_permissionHelper.verifyTargetUserIsNotSystemAdmin(systemUserEntity);

        Collection<IUpdateSiteMembershipOperationResult> result = new ArrayList<>();

        // Additions and role updates are applied before removals. Each phase gets its own
        // pending-items tracker, which is shared by every site in that phase.
        if (!addToSiteIds.isEmpty())
        {
            Map<Integer, User> siteUsersToUpdate = getAffectedSitesUserMap(systemUserId, addToSiteIds);
            IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
            for (Map.Entry<Integer, SiteRole> siteToAddOrUpdate : addToSiteRoles.entrySet())
            {
                EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
                int siteId = siteToAddOrUpdate.getKey();
                SiteRole siteRole = siteToAddOrUpdate.getValue();

                // A guest role fails the whole request. Changes made for earlier entries in this
                // loop are rolled back with the transaction, because it rolls back on any
                // Exception.
                if (siteRole == SiteRole.GUEST)
                {
                    throw new ForbiddenOperationException(UserErrorCode.USER_NOT_SUPPORTED_GUEST_OPERATION, "add to site");
                }

                // This checks the whole requested add/remove set, not just the current site. It
                // gets the same arguments on every pass, so it either fails on the first entry or
                // never.
                ensureSiteSamlUserHasOnlyOneSite(authenticatedUser, systemUserEntity, removeFromSiteIds, addToSiteIds);

                User siteUser = siteUsersToUpdate.get(siteId);
                if (siteUser != null)
                {
                    // A site user is updated only when the role really changes. If the role is
                    // unchanged, the entry is still reported, with an empty result set.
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
                    // addUserToSite records its own result codes into actionResults.
                    siteUser = m_internalUserActions.addUserToSite(tracker, authenticatedUser, siteId, systemUserEntity, siteRole, actionResults);
                }
                result.add(new UpdateSiteMembershipOperationResult(siteUser.getSiteId(), actionResults));
            }
        }

        if (!removeFromSiteIds.isEmpty())
        {
            // Only sites where the user actually has a membership are visited. Requested site ids
            // with no site user produce no result entry.
            Map<Integer, User> siteUsersToRemove = getAffectedSitesUserMap(systemUserId, removeFromSiteIds);
            IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

            for (User userToRemove : siteUsersToRemove.values())
            {
                EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

                UserChangeAuditEventDataBuilder auditEventDataBuilder =
                        new UserChangeAuditEventDataBuilder(UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
                auditEventDataBuilder.withUserId(userToRemove.getId());
                auditEventDataBuilder.withSiteRole(userToRemove.getSiteRole().getStrIdentifier());
                AuditHistoryEventWrapper auditEventWrapper =
                    new AuditHistoryEventWrapper(authenticatedUser, auditEventDataBuilder, m_userChangeAuditEventHelpers);

                // Each removal is audited separately. The final true is passed through to
                // removeNonSystemAdminFromSite.
                auditEventWrapper.audit(() -> {
                    m_deleteUserLogic.removeNonSystemAdminFromSite(tracker, authenticatedUser, userToRemove, actionResults, true);
                    return null;
                });

                result.add(new UpdateSiteMembershipOperationResult(userToRemove.getSiteId(), actionResults));
            }
        }

        return result;
    }

    private void ensureSiteSamlUserHasOnlyOneSite(IAuthenticatedUser authenticatedUser,
                                                         SystemUser systemUserEntity,
                                                         Set<Integer> removeFromSiteIds,
                                                         Set<Integer> addToSiteIds)
    {
        SiteUserAuthSetting authSetting = getUniqueAuthSetting(systemUserEntity.getUsers(), systemUserEntity.getName());
        // The DEFAULT and TABID_WITH_MFA auth settings are exempt from the one-site limit.
        if (SiteUserAuthSetting.DEFAULT.equals(authSetting) || SiteUserAuthSetting.TABID_WITH_MFA.equals(authSetting))
        {
            return;
        }

        // The first site user's site is taken as the current membership. This assumes getUsers()
        // has at least one entry; an empty list would throw here.
        Integer existingSiteId = systemUserEntity.getUsers().get(0).getSiteId();
        Set<Integer> siteIdsToBeAddedAndRemoved = new HashSet<>();
        siteIdsToBeAddedAndRemoved.add(existingSiteId);
        siteIdsToBeAddedAndRemoved.addAll(addToSiteIds);
        // The remaining set is the current site, plus the added sites, minus the removed sites.
        // For example, current 5, add {7}, remove {5} gives {7}, which is allowed. Current 5, add
        // {7}, remove {} gives {5, 7}, which is rejected. Overlap between add and remove was
        // already refused, so the order of add and remove does not matter.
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

    @SuppressWarnings("unchecked")
    Map<Integer, User> getAffectedSitesUserMap(final SystemUserId systemUserId, Set<Integer> requestedSiteIds)
    {
        // The lookup spans several sites, so it goes through the cross-site query handler. The
        // result is cast unchecked to a list of User.
        final List<User> currentSiteUsers = (List<User>)m_crossSiteQueryHandler.makeCrossSiteQuery(
                "Operating on server users page",
                () -> {
                    return m_userDao.findBySystemUserIdAndSiteIds(systemUserId, requestedSiteIds);
                });
        Map<Integer, User> existingSiteUsers = Maps.newHashMapWithExpectedSize(currentSiteUsers.size());
        for (User currentUser: currentSiteUsers)
        {
            // The map is keyed by site id. If two users share a site id, the later one wins.
            existingSiteUsers.put(currentUser.getSiteId(), currentUser);
        }
        return existingSiteUsers;
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public ISystemUserOperationResult createLocalSystemUser(
            IAuthenticatedUser authUser,
            String username,
            final String displayName,
            final String email,
            final String encryptedPassword,
            final String keyId)
    {
        // Creation is allowed only under local auth and only by a system admin.
        m_permissionHelper.verifyIsLocalAuth();
        m_permissionHelper.verifyActorIsSystemAdmin(authUser, "create local system user");

        ISystemUser created;
        final SystemUserId localSystemUserId =
            m_internalUserActions.createLocalSystemUser(username, encryptedPassword, keyId, displayName, email);
        // The new system user is reloaded by id so that the audit entry and the result hold the
        // stored state.
        created = m_internalUserActions.findISystemUserWithCertificateOrFail(localSystemUserId);

        m_userAuditingService.auditCreateSystemUser(authUser.getUserId(), created);
        return new SystemUserOperationResult(created, EnumSet.of(UserActionResultCode.CREATED_NEW_USER));
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUserOperationResult createLocalUser(
            IAuthenticatedUser authenticatedUser,
            String username,
            String displayName,
            String email,
            String encryptedPassword,
            String keyId,
            SiteRole siteRole,
            Boolean fullAdmin,
            Boolean activate)
    {
        createLocalUserPreCheck(authenticatedUser, siteRole, fullAdmin);

        UserActionResultCode resultCode;
        SystemUserId localSystemUserId =
            m_internalUserActions.createLocalSystemUser(username, encryptedPassword, keyId, displayName, email);

        SystemUserImpl systemUser = m_internalUserActions.findISystemUserWithCertificateOrFail(localSystemUserId);

        UserOperationResult result = m_internalUserActions.createUserOnSiteOrModifyExisting(
            authenticatedUser,
            systemUser,
            siteRole,
            fullAdmin,
            activate);

        // Only the first result code is inspected. An empty result set would throw here.
        resultCode = result.getResults().iterator().next();
        if (resultCode.equals(UserActionResultCode.USER_ALREADY_EXISTS))
        {
            // Throwing here rolls back the whole transaction, including the system user created
            // above.
            throw new RuntimeException("User " + username + " already exists on the site. You will need to remove "
                    + "this existing user manually or run the tabadmin syncusers command to update your users.");
        }

        IUser created = result.getUser();

        m_userAuditingService.auditCreateUser(authenticatedUser.getUserId(), created);

        // The caller always receives CREATED_NEW_USER, whatever non-duplicate code the site step
        // returned.
        return new UserOperationResult(created, EnumSet.of(UserActionResultCode.CREATED_NEW_USER));
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUserOperationResult createOrAddLocalUser(IAuthenticatedUser authenticatedUser, String username,
            SiteRole siteRole)
    {
        m_permissionHelper.verifyIsLocalAuth();

        m_permissionHelper.verifyCanManageSiteUsers(authenticatedUser, "create local user");
        if (siteRole == SiteRole.GUEST)
        {
            throw new ForbiddenOperationException(UserErrorCode.USER_NOT_SUPPORTED_GUEST_OPERATION,
                "create guest user");
        }

        IUser created = null;
        UserActionResultCode resultCode;

        SystemUser systemUser = m_internalUserActions.findAndPromoteSystemUser(username);

        UserOperationResult result = m_internalUserActions.createUserOnSiteOrModifyExisting(
                authenticatedUser,
                systemUser,
                siteRole);

        resultCode = result.getResults().iterator().next();
        created = result.getUser();

        // An invite is audited only when the call did something other than find an existing site
        // membership.
        if (!resultCode.equals(UserActionResultCode.USER_ALREADY_EXISTS))
        {
            m_userAuditingService.auditInviteUser(authenticatedUser.getUserId(), created);
        }

        // Unlike createLocalUser, the actual result code is returned, including
        // USER_ALREADY_EXISTS.
        return new UserOperationResult(created, EnumSet.of(resultCode));
    }

    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "legacy code")
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUserOperationResult createOrAddLocalUser(IAuthenticatedUser authenticatedUser, String username,
            String password, SiteRole siteRole)
    {
        m_permissionHelper.verifyIsLocalAuth();

        m_permissionHelper.verifyCanManageSiteUsers(authenticatedUser, "create local user");
        if (siteRole == SiteRole.GUEST)
        {
            throw new ForbiddenOperationException(UserErrorCode.USER_NOT_SUPPORTED_GUEST_OPERATION,
                "create guest user");
        }

        IUser created = null;
        UserActionResultCode resultCode;

        ISystemUser systemUser;

        final SystemUser existingSystemUser = m_internalUserActions.findAndPromoteSystemUser(username);
        // When no system user exists under the name, a new one is created with only the password.
        // The key id, display name and email are left null.
        if (existingSystemUser == null)
        {
            final SystemUserId localSystemUserId =
                m_internalUserActions.createLocalSystemUser(username, password, null, null, null);
            systemUser = m_internalUserActions.findISystemUserWithCertificateOrFail(localSystemUserId);
        }
        else
        {
            // An existing system user's password is overwritten even when that user is already on
            // the site.
            m_internalUserActions.updateSystemUserPassword(existingSystemUser, password);
            systemUser = SystemUserImpl.getISystemUser(existingSystemUser);
        }

        UserOperationResult result = m_internalUserActions.createUserOnSiteOrModifyExisting(
                authenticatedUser, systemUser, siteRole);

        resultCode = result.getResults().iterator().next();
        created = result.getUser();

        if (!resultCode.equals(UserActionResultCode.USER_ALREADY_EXISTS))
        {
            m_userAuditingService.auditInviteUser(authenticatedUser.getUserId(), created);
        }

        return new UserOperationResult(created, EnumSet.of(resultCode));
    }

    /**
     * The password change is audited only when updateSystemUserPassword reports a change.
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
     * These are the shared preconditions for creating a local user: local auth, the right to
     * manage site users, and no guest role.
     */
    private void createLocalUserPreCheck(IAuthenticatedUser authenticatedUser, SiteRole siteRole, Boolean fullAdmin)
    {
        m_permissionHelper.verifyIsLocalAuth();
        m_permissionHelper.verifyCanManageSiteUsers(authenticatedUser, "create local user");
        // siteRole and fullAdmin are mutually exclusive. Leaving both null passes this check.
        if ((siteRole != null) && (fullAdmin != null))
        {
            throw new InvalidParameterException(CommonErrorCode.MUTUALLY_EXCLUSIVE_PARAMETERS_SPECIFIED, "siteRole and admin");
        }
        if ((siteRole != null) && (siteRole == SiteRole.GUEST))
        {
            throw new ForbiddenOperationException(UserErrorCode.USER_NOT_SUPPORTED_GUEST_OPERATION, "create guest user");
        }
    }
}
