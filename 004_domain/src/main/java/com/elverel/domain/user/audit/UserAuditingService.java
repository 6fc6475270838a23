/*
 * Turns each user, group and token event into one INFO line on the SLF4J logger named audit,
 * holding the event name, the actor and the target. Each public method picks an event name, passes
 * the acting user's id as actor and builds the target text with the user, systemUser or group
 * helpers, which return null for a null argument instead of dereferencing it.
 */
package com.elverel.domain.user.audit;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.SiteRoleChangeReason;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Writes the user and group audit events to the log "audit": event, acting user, target.
 */
@Service
public class UserAuditingService implements IUserAuditingService, IUserAuditingServiceRefactored {

    /**
     * Looked up by the name audit rather than by class, so logging configuration selects these
     * lines by that name.
     */
    private static final Logger s_auditLog = LoggerFactory.getLogger("audit");

    private static void audit(String event, Object actor, Object target) {
        // SLF4J fills the placeholders only when INFO is enabled, and a null value prints as null.
        // Example: audit("Logout", 7, 7) logs Logout actor=7 target=7.
        s_auditLog.info("{} actor={} target={}", event, actor, target);
    }

    private static String user(IUser user) {
        // Example: a user with id 12 on site 3 gives "user 12 site 3".
        return user == null ? null : "user " + user.getId() + " site " + user.getSiteId();
    }

    private static String systemUser(ISystemUser user) {
        return user == null ? null : "system user " + user.getId() + " " + user.getName();
    }

    private static String group(IGroup group) {
        return group == null ? null : "group " + group.getId() + " " + group.getName();
    }

    private static Integer actor(IAuthenticatedUser user) {
        // Actor id for the methods that receive an IAuthenticatedUser; a null admin is logged as
        // actor=null.
        return user == null ? null : user.getUserId();
    }

    /**
     * The target joins the impersonated id and the site: "u1" on site 5 gives "u1 site 5".
     */
    public void auditImpersonateUser(Integer siteId, Integer adminUserId, String impersonatedUserId) { audit("ImpersonateUser", adminUserId, impersonatedUserId + " site " + siteId); }
    /**
     * For login and logout the same id is logged as both actor and target.
     */
    public void auditLogin(Integer adminUserId) { audit("Login", adminUserId, adminUserId); }
    public void auditLogout(Integer userId) { audit("Logout", userId, userId); }
    public void auditCreateSiteUser(Integer adminUserId, IUser user) { audit("CreateSiteUser", adminUserId, user(user)); }
    public void auditCreateGroup(Integer adminUserId, IGroup group) { audit("CreateGroup", adminUserId, group(group)); }
    public void auditDeleteGroup(Integer adminUserId, IGroup group) { audit("DeleteGroup", adminUserId, group(group)); }
    public void auditCreateSystemUser(Integer adminUserId, ISystemUser user) { audit("CreateSystemUser", adminUserId, systemUser(user)); }
    public void auditDeleteSystemUser(Integer adminUserId, ISystemUser user) { audit("DeleteSystemUser", adminUserId, systemUser(user)); }
    public void auditUpdateSystemUserFriendlyName(Integer adminUserId, ISystemUser user) { audit("UpdateSystemUserFriendlyName", adminUserId, systemUser(user)); }
    public void auditUpdateSystemUserEmail(Integer adminUserId, ISystemUser user) { audit("UpdateSystemUserEmail", adminUserId, systemUser(user)); }
    public void auditUpdateSystemUserPassword(Integer adminUserId, ISystemUser user) { audit("UpdateSystemUserPassword", adminUserId, systemUser(user)); }
    public void auditUpdateSystemUserForcePasswordUpdate(Integer adminUserId, ISystemUser user) { audit("UpdateSystemUserForcePasswordUpdate", adminUserId, systemUser(user)); }
    public void auditUpdateSystemUserResetLoginRateLimiting(Integer adminUserId, ISystemUser user) { audit("UpdateSystemUserResetLoginRateLimiting", adminUserId, systemUser(user)); }
    public void auditUpdateSystemUserImage(Integer adminUserId, ISystemUser user) { audit("UpdateSystemUserImage", adminUserId, systemUser(user)); }
    public void auditUpdateGroupName(Integer adminUserId, IGroup group) { audit("UpdateGroupName", adminUserId, group(group)); }
    /**
     * The ids are appended with the collection's toString, so group 2 named Sales with the list
     * [4, 9] gives "group 2 Sales users [4, 9]".
     */
    public void auditBulkCreateGroupUsers(Integer adminUserId, IGroup group, Collection<Integer> userIds) { audit("BulkCreateGroupUsers", adminUserId, group(group) + " users " + userIds); }
    /**
     * The flag follows the token id as true or false, so id g with a new token gives "g new token
     * true".
     */
    public void auditRedeemRefreshToken(Integer adminUserId, String serializedRefreshTokenGuid, boolean newAuthTokenIssued) { audit("RedeemRefreshToken", adminUserId, serializedRefreshTokenGuid + " new token " + newAuthTokenIssued); }
    public void auditIssueRefreshToken(Integer adminUserId, String serializedRefreshTokenGuid) { audit("IssueRefreshToken", adminUserId, serializedRefreshTokenGuid); }
    /**
     * No acting user is passed for a revocation, so actor is logged as null.
     */
    public void auditRevokeRefreshToken(String serializedRefreshTokenGuid) { audit("RevokeRefreshToken", null, serializedRefreshTokenGuid); }
    public void auditDeleteAccessToken(String accessToken) { audit("DeleteAccessToken", null, "access token"); }
    /**
     * The target adds the user's site role and the change reason, both through their toString.
     */
    public void auditUpdateUserSiteRole(IAuthenticatedUser adminUser, IUser updatedUser, SiteRoleChangeReason siteRoleChangeReason) { audit("UpdateUserSiteRole", actor(adminUser), user(updatedUser) + " role " + updatedUser.getSiteRole() + " reason " + siteRoleChangeReason); }
    public void auditDeleteSiteUser(IAuthenticatedUser adminUser, IUser deletedUser) { audit("DeleteSiteUser", actor(adminUser), user(deletedUser)); }
    public void auditBulkDeleteGroupUsers(IAuthenticatedUser adminUser, IGroup group, Collection<Integer> deletedUserIds) { audit("BulkDeleteGroupUsers", actor(adminUser), group(group) + " users " + deletedUserIds); }
}
