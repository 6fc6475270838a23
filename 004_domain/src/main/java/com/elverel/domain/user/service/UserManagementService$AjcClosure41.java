/*
 * Around-advice closure for updateUserSiteRole: run unboxes the int in state slot 2 and passes it,
 * with the authenticated user, the SiteRole and the SiteRoleChangeReason, to the instance method
 * on temp_args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure41 extends AroundClosure { 
    public UserManagementService$AjcClosure41(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        // The method's result goes back to the advice unchanged.
        return ((UserManagementService)temp_args[0]).updateUserSiteRole(
              (IAuthenticatedUser)state[1],
              Conversions.intValue(state[2]),
              (SiteRole)state[3],
              (SiteRoleChangeReason)state[4]);
    }
}
