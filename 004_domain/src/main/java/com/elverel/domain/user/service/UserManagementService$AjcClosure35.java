/*
 * Around-advice closure for resetLoginRateLimiting: run calls the instance method on the service
 * in temp_args[0] with the authenticated user and SystemUserId from state slots 1 and 2, and
 * returns its result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure35 extends AroundClosure { 
    public UserManagementService$AjcClosure35(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        return ((UserManagementService)temp_args[0]).resetLoginRateLimiting(
              (IAuthenticatedUser)state[1],
              (SystemUserId)state[2]);
    }
}
