/*
 * Around-advice closure for createInitialSiteUsersAndGroups: run unboxes the int in state slot 2,
 * passes it with the authenticated user to the body on temp_args[0], and returns the body's
 * result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure3 extends AroundClosure { 
    public UserManagementService$AjcClosure3(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        return UserManagementService.createInitialSiteUsersAndGroups_aroundBody2(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              Conversions.intValue(state[2]));
    }
}
