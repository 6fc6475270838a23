/*
 * Declares the audit callbacks for changes to users, groups, system users and tokens. Every method
 * returns void, so a caller gets no result back, and nothing here requires the calls to come in
 * any order. Most methods take adminUserId as a boxed Integer, so the signature allows null. The
 * last two identify only a token string.
 */
package com.elverel.domain.user.audit;

import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;

import java.util.Collection;

public interface IUserAuditingService {
    /**
     * siteId comes before adminUserId here, unlike the other methods, so check the argument order
     * at each call site. The missing public modifier changes nothing, because interface methods
     * are public.
     */
    void auditImpersonateUser(Integer siteId, Integer adminUserId, String impersonatedUserId);

    public void auditLogin(Integer adminUserId);

    public void auditLogout(Integer userId);

    public void auditCreateSiteUser(Integer adminUserId, IUser user);

    public void auditCreateGroup(Integer adminUserId, IGroup group);

    public void auditDeleteGroup(Integer adminUserId, IGroup group);

    public void auditCreateSystemUser(Integer adminUserId, ISystemUser user);

    public void auditDeleteSystemUser(Integer adminUserId, ISystemUser user);

    public void auditUpdateSystemUserFriendlyName(Integer adminUserId, ISystemUser user);

    public void auditUpdateSystemUserEmail(Integer adminUserId, ISystemUser user);

    public void auditUpdateSystemUserPassword(Integer adminUserId, ISystemUser user);

    public void auditUpdateSystemUserForcePasswordUpdate(Integer adminUserId, ISystemUser user);

    public void auditUpdateSystemUserResetLoginRateLimiting(Integer adminUserId, ISystemUser user);

    public void auditUpdateSystemUserImage(Integer adminUserId, ISystemUser user);

    public void auditUpdateGroupName(Integer adminUserId, IGroup group);

    /**
     * All user ids added in one bulk operation are reported together with their group in a single
     * call.
     */
    public void auditBulkCreateGroupUsers(Integer adminUserId, IGroup group, Collection<Integer> userIds);

    /**
     * The boolean records whether redeeming the refresh token produced a new auth token, so a
     * redemption that issued nothing can still be audited.
     */
    public void auditRedeemRefreshToken(Integer adminUserId, String serializedRefreshTokenGuid, boolean newAuthTokenIssued);

    public void auditIssueRefreshToken(Integer adminUserId, String serializedRefreshTokenGuid);

    public void auditRevokeRefreshToken(String serializedRefreshTokenGuid);

    public void auditDeleteAccessToken(String accessToken);
}
