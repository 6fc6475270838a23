/*
 * Around-advice closure for initializeInternalSystemUser: run passes the single captured
 * authenticated user from state slot 1 to the body, invoked on the service in temp_args[0], and
 * returns null.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure111 extends AroundClosure { 
    public UserManagementService$AjcClosure111(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.initializeInternalSystemUser_aroundBody110(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1]);
        return null;
    }
}
