/*
 * Around-advice closure for updateGroupMinimumSiteRole: run unboxes the int in state slot 2 and
 * passes it, with the authenticated user, a SiteRole and a GrantLicenseMode, to the instance
 * method on temp_args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure45 extends AroundClosure { 
    public UserManagementService$AjcClosure45(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        ((UserManagementService)temp_args[0]).updateGroupMinimumSiteRole(
              (IAuthenticatedUser)state[1],
              Conversions.intValue(state[2]),
              (SiteRole)state[3],
              (GrantLicenseMode)state[4]);
        // That method returns nothing, so run returns null to the advice.
        return null;
    }
}
