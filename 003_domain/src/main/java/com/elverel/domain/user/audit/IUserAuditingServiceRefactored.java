/*
 * Declares three audit callbacks that receive the acting admin as an IAuthenticatedUser object
 * rather than an Integer id.
 */
package com.elverel.domain.user.audit;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.SiteRoleChangeReason;

import java.util.Collection;

public interface IUserAuditingServiceRefactored {

    /**
     * The SiteRoleChangeReason travels with each role update, so the audit records why the role
     * changed.
     */
    public void auditUpdateUserSiteRole(IAuthenticatedUser adminUser, IUser updatedUser, SiteRoleChangeReason siteRoleChangeReason);

    public void auditDeleteSiteUser(IAuthenticatedUser adminUser, IUser deletedUser);

    public void auditBulkDeleteGroupUsers(IAuthenticatedUser adminUser, IGroup group, Collection<Integer> deletedUserIds);

}
