/*
 * Guards user-management operations by checking the calling authenticated user, the target user,
 * the session and the server's auth configuration, and it throws a typed domain exception when a
 * rule fails. It returns normally when a rule holds. The checks cover the actor's role, properties
 * of the target user, site-admin rights that depend on the site's content admin mode and on a
 * cross-site count from the user DAO, the auth type, and user visibility for queries. The class
 * keeps no mutable state of its own. It reads through injected DAOs and services, so callers can
 * run several checks in sequence before doing the operation. The settings, site role and password
 * checks first reject site-restricted sessions, then test for a system admin, then for the user
 * acting on self, then for a site admin.
 */
package com.elverel.domain.user.service;

import static com.elverel.domain.exceptions.errorcodes.CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS;
import static com.elverel.domain.exceptions.errorcodes.CommonErrorCode.NONE;
import static com.elverel.domain.exceptions.errorcodes.CommonErrorCode.OPERATION_REQUIRES_ACTIVE_DIRECTORY_AUTH_TYPE;
import static com.elverel.domain.exceptions.errorcodes.CommonErrorCode.OPERATION_REQUIRES_LOCAL_AUTH_TYPE;
import static com.elverel.domain.exceptions.errorcodes.CommonErrorCode.OPERATION_REQURES_EXTERNAL_AUTH_TYPE;
import static com.elverel.domain.exceptions.errorcodes.CommonErrorCode.SYSTEM_USER_NOT_FOUND;
import static com.elverel.domain.user.exceptions.errorcodes.UserErrorCode.USER_CANNOT_UPDATE_FRIENDLY_NAME;
import static com.elverel.domain.user.exceptions.errorcodes.UserErrorCode.USER_NOT_SUPPORTED_ADMIN_OPERATION;
import static com.elverel.domain.user.exceptions.errorcodes.UserErrorCode.USER_NOT_SUPPORTED_GUEST_OPERATION;
import static com.elverel.domain.user.exceptions.errorcodes.UserErrorCode.USER_NOT_SUPPORTED_SELF_OPERATION;

import com.google.common.annotations.VisibleForTesting;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.ISession;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.GuestModificationException;
import com.elverel.domain.user.exceptions.LocalAuthRequiredException;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.exceptions.SelfModificationException;
import com.elverel.domain.user.exceptions.SystemAdminModificationException;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauStatusCode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose verifiers are mostly package-private, so only services in this package
 * call them.
 */
@Component
public class UserActionPermissionHelper {
    /**
     * Used only to fetch the guest system user, which is then compared by id against a target.
     */
    private final ISystemUserDao m_systemUserDao;
    /**
     * Finds the target's user row on the actor's site and counts, for an actor and target pair,
     * the users the actor cannot control.
     */
    private final IUserDao m_userDao;
    /**
     * Answers which auth type the server uses and whether users may change their own password.
     */
    private final IAuthenticationConfigurationService m_authenticationConfigService;
    /**
     * Resolves the actor's site so its content admin mode can be read.
     */
    private final ISiteService m_siteService;
    /**
     * Read only for the "saas.enabled" flag in the settings check.
     */
    private final IAppConfig m_app;
    /**
     * Decides whether every user on the actor's site may see other users, which opens the query
     * checks.
     */
    private final ISiteSettingsService m_siteSettingsService;
    /**
     * Runs the uncontrollable-user count as a cross-site query, labelled with a description
     * string.
     */
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;

    /**
     * Shared by the overloads of the target checks, so each overload reports the same text.
     */
    private static final String FORBIDDEN_SYSTEM_ADMIN_OPERATION = "Requested operation cannot be applied to a system admin user";

    private static final String FORBIDDEN_GUEST_OPERATION = "Requested operation cannot be applied to 'guest' user";

    /**
     * Spring injects every collaborator. The constructor only stores the references and validates
     * none of them.
     */
    @Autowired
    public UserActionPermissionHelper(
            ISystemUserDao systemUserDao,
            IUserDao userDao,
            IAuthenticationConfigurationService authenticationConfigService,
            ISiteService siteService,
            IAppConfig app,
            ISiteSettingsService siteSettingsService,
            ICrossSiteQueryHandler crossSiteQueryHandler) {
        m_systemUserDao = systemUserDao;
        m_userDao = userDao;
        m_siteService = siteService;
        m_authenticationConfigService = authenticationConfigService;
        m_app = app;
        m_siteSettingsService = siteSettingsService;
        m_crossSiteQueryHandler = crossSiteQueryHandler;
    }

    /**
     * System admins pass for any target. Anyone else passes only if the system user id behind
     * their session equals the target id. The operation name is used only in the error message.
     */
    void verifyActorIsSystemAdminOrTargetUserIsSelf(final IAuthenticatedUser authUser,
            final SystemUserId targetSystemUserId, final String operation) {
        if (authUser.isSystemAdmin()) {
            return;
        }
        // Reaches the actor's system user through their site user, so the actor must have a user
        // row for this to resolve.
        if (!authUser.getUser().getSystemUser().getSystemUserId().equals(targetSystemUserId)) {
            throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS, String.format(
                    "User '%s' must be a system admin or must apply the requested operation '%s' to self",
                    authUser.getName(), operation));
        }
    }

    /**
     * Like the system-admin-or-self check, but site admins also pass, and they pass for any target
     * id without a site comparison here.
     */
    void verifyActorIsAdminOrTargetUserIsSelf(final IAuthenticatedUser authUser,
                                              final SystemUserId targetSystemUserId, final String operation) {
        if (authUser.isSystemAdmin() || authUser.isSiteAdmin()) {
            return;
        }
        if (!authUser.getUser().getSystemUser().getSystemUserId().equals(targetSystemUserId)) {
            throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS, String.format(
                    "User '%s' must be an admin or must apply the requested operation '%s' to self",
                    authUser.getName(), operation));
        }
    }

    /**
     * System admins pass for every site. Any other actor must belong to the given site: an actor
     * on site 3 asking about site 5 is denied.
     */
    void verifyActorIsPartOfSite(IAuthenticatedUser authUser, int targetSiteId, String operation) {
        if (authUser.isSystemAdmin()) {
            return;
        }
        if (authUser.getSiteId() != targetSiteId) {
            throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS, String.format(
                    "User '%s' must be an admin or must apply the requested operation '%s' to self",
                    authUser.getName(), operation));
        }
    }

    /**
     * Compares site user ids rather than system user ids. A person with rows on several sites
     * therefore matches only the one row their session is on.
     */
    void verifyActorIsSystemAdminOrTargetSiteUserIsSelf(final IAuthenticatedUser authUser,
                                              final int targetUserId, final String operation) {
        if (authUser.isSystemAdmin()) {
            return;
        }
        if (authUser.getUserId() != targetUserId) {
            throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS, String.format(
                    "User '%s' must be a system admin or must apply the requested operation '%s' to self",
                    authUser.getName(), operation));
        }

    }

    /**
     * Only system admins pass. The operation text is spliced into the denial message.
     */
    void verifyActorIsSystemAdmin(final IAuthenticatedUser authUser, final String operation) {
        if (!authUser.isSystemAdmin()) {
            throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "User " + authUser.getName() + " must be a system admin to " + operation + ".");
        }
    }

    /**
     * Passes for a system admin or a service process user, and denies everyone else.
     */
    void verifyActorIsSystemAdminOrProcessUser(final IAuthenticatedUser authUser, final String operation) {
        if (!authUser.isSystemAdmin() && !authUser.isServiceProcessUser()) {
            throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "User " + authUser.getName() + "must be a system admin or process user to " + operation + ".");
        }
    }

    /**
     * Passes for a system admin or a site admin.
     */
    void verifyActorIsAdmin(final IAuthenticatedUser authUser, final String operation) {
        if (!authUser.isSystemAdmin() && !authUser.isSiteAdmin()) {
            throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "User " + authUser.getName() + "must be an admin to " + operation + ".");
        }
    }

    /**
     * Rejects a guest actor whatever the operation.
     */
    void verifyActorIsNotGuest(final IAuthenticatedUser authUser) {
        if (authUser.isGuest()) {
            throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Guest user is not allowed for the requested operation");
        }
    }

    /**
     * Passes for any of three kinds of actor: system admin, site admin or service process user.
     */
    void verifyActorIsAdminOrSystem(final IAuthenticatedUser authUser, final String operation) {
        if (!authUser.isSystemAdmin()
                && !authUser.isSiteAdmin()
                && !authUser.isServiceProcessUser()) {
            throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "User " + authUser.getName() + "must be an admin to " + operation + ".");
        }
    }

    /**
     * Checks the site user's own system admin flag, with no regard to who is acting.
     */
    void verifyTargetUserIsNotSystemAdmin(final User user) {
        if (user.isSystemAdmin()) {
            throw new SystemAdminModificationException(USER_NOT_SUPPORTED_ADMIN_OPERATION,
                    FORBIDDEN_SYSTEM_ADMIN_OPERATION);
        }
    }

    /**
     * Same rule as the site user overload, read from the system user entity.
     */
    void verifyTargetUserIsNotSystemAdmin(final SystemUser systemUserEntity) {
        if (systemUserEntity.isSystemAdmin()) {
            throw new SystemAdminModificationException(USER_NOT_SUPPORTED_ADMIN_OPERATION,
                    FORBIDDEN_SYSTEM_ADMIN_OPERATION
            );
        }
    }

    /**
     * The rule holds only for actors who are not system admins. A system admin may act on another
     * system admin, while anyone else is refused when the target is one.
     */
    void verifyTargetUserIsNotSystemAdmin(final IAuthenticatedUser authUser, final SystemUser systemUserEntity) {
        if (!authUser.isSystemAdmin() && systemUserEntity.isSystemAdmin()) {
            throw new SystemAdminModificationException(USER_NOT_SUPPORTED_ADMIN_OPERATION,
                    FORBIDDEN_SYSTEM_ADMIN_OPERATION
            );
        }
    }

    /**
     * Creating system users not tied to a site is open to system admins alone; every other actor
     * reaches the throw.
     */
    void verifyCanCreateUnassociatedSystemUsers(final IAuthenticatedUser authUser) {
        if (authUser.isSystemAdmin()) {
            return;
        }
        throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "User " + authUser.getName() + " does not have pemissions to create unassociated system users");
    }

    /**
     * True for a system admin. True for a site admin only when their site's mode is
     * CONTENT_AND_USERS. False for any other role. The site is fetched only for site admins.
     */
    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "legacy code")
    private boolean canManageSiteUsers(IAuthenticatedUser authUser) {
        if (authUser.isSystemAdmin()) {
            return true;
        }
        if (authUser.isSiteAdmin()) {
            ISite site = m_siteService.getSite(authUser);
            if (site.getContentAdminMode() == ISite.ContentAdminMode.CONTENT_AND_USERS) {
                return true;
            }
        }
        return false;
    }

    /**
     * On failure it fetches the site again so that the message can report the sysAdmin and
     * contentAdmin flags and the mode. This lookup also runs for actors who are not site admins.
     */
    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "legacy code")
    void verifyCanManageSiteUsers(IAuthenticatedUser authUser, String operation) {
        if (!canManageSiteUsers(authUser)) {
            final ISite site = m_siteService.getSite(authUser);
            throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS, String.format(
                    "User '%s' does not have permission to %s (sysAdmin: %b, contentAdmin: %b, mode: %s)",
                    authUser.getName(),
                    operation,
                    authUser.isSystemAdmin(),
                    authUser.isSiteAdmin(),
                    site.getContentAdminMode()
            ));
        }
    }

    /**
     * Public for tests. It adds service process users to the actors that canManageSiteUsers
     * accepts, and builds the same diagnostic message on failure.
     */
    @VisibleForTesting
    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "legacy code")
    public void verifyCanManageSiteUsersOrIsServiceProcess(IAuthenticatedUser authUser, String operation) {
        if (!canManageSiteUsers(authUser) && !authUser.isServiceProcessUser()) {
            final ISite site = m_siteService.getSite(authUser);
            throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS, String.format(
                    "User '%s' does not have permission to %s (sysAdmin: %b, contentAdmin: %b, mode: %s)",
                    authUser.getName(),
                    operation,
                    authUser.isSystemAdmin(),
                    authUser.isSiteAdmin(),
                    site.getContentAdminMode()
            ));
        }
    }

    /**
     * Requires a local user. The error code and message name the friendly-name update, so every
     * caller surfaces that error.
     */
    void verifyTargetIsLocalUser(SystemUser systemUser) {
        if (!systemUser.isLocalUser()) {
            throw new ForbiddenOperationException(
                    USER_CANNOT_UPDATE_FRIENDLY_NAME,
                    "Cannot update friendly name for non-local user."
            );
        }
    }

    /**
     * Fetches the guest system user from the DAO on every call and compares ids, so it does not
     * rely on any flag on the target.
     */
    void verifyTargetUserIsNotGuest(SystemUser systemUser) {
        final SystemUser guestUser = m_systemUserDao.getGuestUser();
        if (guestUser.getSystemUserId().equals(systemUser.getSystemUserId())) {
            throw new GuestModificationException(
                    USER_NOT_SUPPORTED_GUEST_OPERATION,
                    FORBIDDEN_GUEST_OPERATION
            );
        }
    }

    /**
     * Uses the site user's own guest flag instead, so no DAO call is made.
     */
    void verifyTargetUserIsNotGuest(User user) {
        if (user.isGuest()) {
            throw new GuestModificationException(
                    USER_NOT_SUPPORTED_GUEST_OPERATION,
                    FORBIDDEN_GUEST_OPERATION
            );
        }
    }

    /**
     * Service process users are exempt. Anyone else is refused when the target system user is
     * their own.
     */
    void verifyTargetUserIsNotSelf(IAuthenticatedUser authUser, SystemUser systemUser) {
        if (authUser.isServiceProcessUser()) {
            return;
        }

        if (authUser.getUser().getSystemUser().getSystemUserId().equals(systemUser.getSystemUserId())) {
            throw new SelfModificationException(
                    USER_NOT_SUPPORTED_SELF_OPERATION,
                    "A user cannot change his own site role."
            );
        }
    }

    /**
     * Compares site user ids with ==, and unlike the system user overload it has no service
     * process exemption.
     */
    void verifyTargetUserIsNotSelf(IAuthenticatedUser authUser, User user) {
        if (authUser.getUser().getId() == user.getId()) {
            throw new SelfModificationException(
                    USER_NOT_SUPPORTED_SELF_OPERATION,
                    "A user cannot change his own site role."
            );
        }
    }

    void verifyTargetUserIsNotSelfForExternalAuth(IAuthenticatedUser authUser, String userEmail) {
        if (authUser.getName().equalsIgnoreCase(userEmail)) {
            throw new SelfModificationException(
                    USER_NOT_SUPPORTED_SELF_OPERATION,
                    "A user with email " + userEmail + " cannot import himself."
            );
        }
    }

    /**
     * The session check runs first, so a site-restricted session fails even for a system admin.
     * Next a system admin passes, then an actor changing their own settings. A site admin in
     * CONTENT_AND_USERS mode passes only if the target is on their site, is not a system admin,
     * and the cross-site count is zero. Every other path ends in the final denial.
     */
    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "legacy code")
    void verifyCanChangeUserSettings(final IAuthenticatedUser authUser, final SystemUserId targetSystemUserId,
                                     final String settingsName) {
        verifySessionIsNotSiteRestricted(authUser, "update " + settingsName);
        if (authUser.isSystemAdmin()) {
            return;
        }
        if (authUser.getUser().getSystemUser().getSystemUserId().equals(targetSystemUserId)) {
            return;
        }
        if (authUser.isSiteAdmin()) {
            // update others profile picture is allowed on onprem only
            if (!m_app.getBool("saas.enabled") || !settingsName.equals("profilePicture")) {
                final ISite site = m_siteService.getSite(authUser);
                if (site.getContentAdminMode() == ISite.ContentAdminMode.CONTENT_AND_USERS) {
                    // Looks the target up on the actor's own site only. Null means the target has
                    // no user on that site, which is reported as not found.
                    final User targetUser = m_userDao.findBySiteId(authUser.getSiteId(), targetSystemUserId);
                    if (targetUser == null) {
                        throw new NotFoundException(SYSTEM_USER_NOT_FOUND,
                                "System user id " + targetSystemUserId + " not found.");
                    }
                    // A system admin target is refused here with SystemAdminModificationException,
                    // not with the generic denial.
                    if (targetUser.isSystemAdmin()) {
                        throw new SystemAdminModificationException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                                "User " + authUser.getName() + " does not have pemissions to " + settingsName
                                        + " for system user id " + targetSystemUserId);
                    }
                    // Copied into a local variable so that the lambda below captures an
                    // effectively final value.
                    SystemUserId actorSystemUserId = authUser.getUser().getSystemUser().getSystemUserId();
                    // Any nonzero count rejects the change and only zero lets the site admin
                    // proceed. The count runs through the cross-site handler rather than as a
                    // plain DAO call.
                    if (m_crossSiteQueryHandler.makeCrossSiteQuery("Checking if user has permissions to change settings",
                            () -> m_userDao.getNotControllableUserCount(actorSystemUserId, targetSystemUserId)) != 0) {
                        throw new ForbiddenOperationException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                                "Cannot update " + settingsName + " for system user id " + targetSystemUserId);
                    }
                    return;
                }
            }
        }
        // Reached by non-admins acting on others, by site admins whose site mode is not
        // CONTENT_AND_USERS, and by the saas profile-picture case.
        throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "User " + authUser.getName() + " does not have pemissions to " + settingsName
                        + " for system user id " + targetSystemUserId);
    }

    /**
     * Checks only the actor, not any target. System admins pass, site admins pass only in
     * CONTENT_AND_USERS mode, and any other role is denied with its site role in the message.
     */
    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "legacy code")
    void verifyCanUpdateSiteRole(final IAuthenticatedUser authUser) {
        verifySessionIsNotSiteRestricted(authUser, "manage users");
        if (authUser.isSystemAdmin()) {
            return;
        }
        if (authUser.isSiteAdmin()) {
            final ISite site = m_siteService.getSite(authUser);
            if (site.getContentAdminMode() != ISite.ContentAdminMode.CONTENT_AND_USERS) {
                throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                        "User " + authUser.getName() + " is a site admin, but not allowed to manage users");
            }
            return;
        }
        throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "User " + authUser.getName() + " with siteRole " + authUser.getUser().getSiteRole()
                        + " does not have permission to update siteRoles ");
    }

    /**
     * Adds site limits for site admins. A null or empty collection is skipped. A non-empty one
     * must name exactly one site, and that site must be the actor's own. The add and remove
     * collections are checked independently. System admins skip all of these limits.
     */
    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "legacy code")
    void verifyCanUpdateSiteRole(final IAuthenticatedUser authUser, Map<Integer, SiteRole> addToSiteIds, Set<Integer> removeFromSiteIds) {
        verifySessionIsNotSiteRestricted(authUser, "manage users");
        if (authUser.isSystemAdmin()) {
            return;
        }
        if (authUser.isSiteAdmin()) {
            final ISite site = m_siteService.getSite(authUser);
            if (site.getContentAdminMode() != ISite.ContentAdminMode.CONTENT_AND_USERS) {
                throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                        "User " + authUser.getName() + " is a site admin, but not allowed to manage users");
            }
            if (addToSiteIds != null && !addToSiteIds.isEmpty()) {
                // An actor on site 7 passes with {7: role}. With {7: role, 8: role} they are
                // denied for naming two sites, before the site itself is checked.
                if (addToSiteIds.size() > 1) {
                    throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                            "User " + authUser.getName() + " can operate only on one site");
                }
                // The actor's int site id is autoboxed for the Integer key lookup, so {8: role}
                // fails for an actor on site 7.
                if (!addToSiteIds.containsKey(authUser.getSiteId())) {
                    throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                            "User " + authUser.getName() + " does not have access to requested site ");
                }
            }
            if (removeFromSiteIds != null && !removeFromSiteIds.isEmpty()) {
                if (removeFromSiteIds.size() > 1) {
                    throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                            "User " + authUser.getName() + " can operate only on one site");
                }
                // Same one-site, own-site rule for removals: {7} passes for an actor on site 7,
                // while {8} is denied.
                if (!removeFromSiteIds.contains(authUser.getSiteId())) {
                    throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                            "User " + authUser.getName() + " does not have access to requested site ");
                }
            }
            return;
        }
        throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "User " + authUser.getName() + " with siteRole " + authUser.getUser().getSiteRole()
                        + " does not have permission to update siteRoles ");
    }

    /**
     * Acting on yourself passes only while the auth configuration lets users change their own
     * password. If it does not, a self request falls on to the site admin branch, where it can
     * still pass.
     */
    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "legacy code")
    void verifyCanChangePassword(final IAuthenticatedUser authUser, final SystemUserId targetSystemUserId) {
        verifySessionIsNotSiteRestricted(authUser, "change password");
        if (authUser.isSystemAdmin()) {
            return;
        }
        if (authUser.getUser().getSystemUser().getSystemUserId().equals(targetSystemUserId)) {
            if (m_authenticationConfigService.isUserCanChangePasswordEnabled()) {
                return;
            }
        }
        if (authUser.isSiteAdmin()) {
            final ISite site = m_siteService.getSite(authUser);
            if (site.getContentAdminMode() == ISite.ContentAdminMode.CONTENT_AND_USERS) {
                // As in the settings check, the target must have a user on the actor's own site,
                // or NotFoundException is thrown.
                final User targetUser = m_userDao.findBySiteId(authUser.getSiteId(), targetSystemUserId);
                if (targetUser == null) {
                    throw new NotFoundException(SYSTEM_USER_NOT_FOUND,
                            "System user id " + targetSystemUserId + " not found.");
                }
                // Site admins in CONTENT_AND_USERS mode may reset a non-system-admin user on their
                // site, when the count across sites shows that they control every site of that user.
                if (!targetUser.isSystemAdmin()) {
                    SystemUserId actorSystemUserId = authUser.getUser().getSystemUser().getSystemUserId();
                    // A nonzero count is refused with error code NONE, unlike the settings check,
                    // which uses the insufficient-permissions code.
                    if (m_crossSiteQueryHandler.makeCrossSiteQuery("Checking if user has permissions to change settings",
                            () -> m_userDao.getNotControllableUserCount(actorSystemUserId, targetSystemUserId)) != 0) {
                        throw new ForbiddenOperationException(NONE,
                                "Cannot update password for system user id " + targetSystemUserId);
                    }
                    return;
                }
            }
        }
        // Also reached when the target is a system admin.
        throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "User " + authUser.getName() + " does not have pemissions to change password"
                        + " for system user id " + targetSystemUserId);
    }

    /**
     * Throws LocalAuthRequiredException unless the server uses local auth.
     */
    void verifyIsLocalAuth() {
        if (!m_authenticationConfigService.isLocalAuth()) {
            throw new LocalAuthRequiredException(
                    OPERATION_REQUIRES_LOCAL_AUTH_TYPE,
                    "Requested operation requires server to be configured for local auth"
            );
        }
    }

    /**
     * Throws ForbiddenOperationException unless the configuration service reports directory auth.
     */
    void verifyIsActiveDirectoryAuth() {
        if (!m_authenticationConfigService.isActiveDirectoryAuth()) {
            throw new ForbiddenOperationException(
                    OPERATION_REQUIRES_ACTIVE_DIRECTORY_AUTH_TYPE,
                    "Requested operation requires server to be configured for Active Directory auth"
            );
        }
    }

    /**
     * Throws ForbiddenOperationException unless the server is configured for external auth.
     */
    void verifyIsExternalAuth() {
        if (!m_authenticationConfigService.isExternalAuth()) {
            throw new ForbiddenOperationException(
                    OPERATION_REQURES_EXTERNAL_AUTH_TYPE,
                    "Requested operation requires server to be configured for external auth"
            );
        }
    }

    /**
     * Only service process users pass. A system admin is refused here.
     */
    void verifyActorIsSystem(final IAuthenticatedUser serviceProcessUser, final String operation) {
        if (!serviceProcessUser.isServiceProcessUser()) {
            throw new PermissionDeniedException(CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "User must be a service process user to " + operation + ".");
        }
    }

    /**
     * Admins and creators may always query users. Other actors may query only when the site
     * setting lets all users see other users. The failure carries status info with a fixed error
     * code, content source and a permission-denied status.
     */
    void verifyCanQueryUsers(IAuthenticatedUser user)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        if (userIsAdminOrCreator(user) || m_siteSettingsService.canAllUsersSeeOtherUsers(user)) {
            return;
        }
        throw new QueryUserDeniedBecauseOfLimitedUserVisibilityException(
                "User must be an admin or creator to query other users if User Visibility is set to limited",
                new ServerStatusInfo(
                        new TableauErrorCode(-2128389821),
                        TableauErrorSource.Content,
                        TableauStatusCode.PERMISSION_DENIED));
    }

    /**
     * Also lets an actor query their own site user, matched by int user id, even when visibility
     * is limited. This check uses its own fixed error code.
     */
    void verifyCanQueryGivenSiteUser(IAuthenticatedUser user, int userId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        if (userIsAdminOrCreator(user) || m_siteSettingsService.canAllUsersSeeOtherUsers(user) || user.getUserId() == userId) {
            return;
        }
        throw new QueryUserDeniedBecauseOfLimitedUserVisibilityException(
                "User must be an admin or creator to query other users if User Visibility is set to limited",
                new ServerStatusInfo(
                        new TableauErrorCode(581060349),
                        TableauErrorSource.Content,
                        TableauStatusCode.PERMISSION_DENIED));
    }

    /**
     * Same rule as the site user variant, but self is matched by system user id with equals, and
     * this check carries its own fixed error code.
     */
    void verifyCanQueryGivenSystemUser(IAuthenticatedUser user, SystemUserId systemUserId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        if (userIsAdminOrCreator(user) || m_siteSettingsService.canAllUsersSeeOtherUsers(user) || user.getUser().getSystemUser().getSystemUserId().equals(systemUserId)) {
            return;
        }
        throw new QueryUserDeniedBecauseOfLimitedUserVisibilityException(
                "User must be an admin or creator to query other users if User Visibility is set to limited",
                new ServerStatusInfo(
                        new TableauErrorCode(442021833),
                        TableauErrorSource.Content,
                        TableauStatusCode.PERMISSION_DENIED));
    }

    /**
     * A null session or missing session data yields an empty Optional and counts as not
     * restricted. Only a present, true isSessionSiteRestricted flag rejects the operation.
     */
    void verifySessionIsNotSiteRestricted(final IAuthenticatedUser user, final String operation) {
        if (Optional.ofNullable(user.getSession())
                    .map(ISession::getWgData)
                    .map(wgSessionData -> wgSessionData.isSessionSiteRestricted)
                    .orElse(false)) {
            throw new PermissionDeniedException(
                    CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Site-restricted session may not be used to "+operation
            );
        }
    }

    /**
     * Creator is matched by the site role on the actor's user row, so this needs that row to be
     * present.
     */
    private boolean userIsAdminOrCreator(IAuthenticatedUser user) {
        return user.isSystemAdmin() || user.isSiteAdmin() || user.getUser().getSiteRole() == SiteRole.CREATOR;
    }
}
