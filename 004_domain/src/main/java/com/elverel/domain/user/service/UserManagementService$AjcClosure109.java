/*
 * Around-advice closure for unlicenseUsersExceedingSiteQuota: run unboxes the captured int with
 * Conversions.intValue and passes it, with the authenticated user, to the body on temp_args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure109 extends AroundClosure { 
    public UserManagementService$AjcClosure109(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.unlicenseUsersExceedingSiteQuota_aroundBody108(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              Conversions.intValue(state[2]));
        // The body is void, so run returns null to the proceeding advice.
        return null;
    }
}
