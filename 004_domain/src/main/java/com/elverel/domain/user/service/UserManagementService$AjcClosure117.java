/*
 * Around-advice closure for deleteSupportUsers: run needs only the authenticated user from state
 * slot 1 and the service from temp_args[0], and returns null because the body produces nothing.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure117 extends AroundClosure { 
    public UserManagementService$AjcClosure117(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.deleteSupportUsers_aroundBody116(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1]);
        return null;
    }
}
