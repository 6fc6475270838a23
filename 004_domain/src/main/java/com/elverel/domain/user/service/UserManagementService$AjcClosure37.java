/*
 * Around-advice closure for resetLoginRateLimitingOnSiteUser: the value in state slot 2 is passed
 * as a boxed Integer, not unboxed, to the instance method on temp_args[0], whose result run
 * returns.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure37 extends AroundClosure { 
    public UserManagementService$AjcClosure37(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        return ((UserManagementService)temp_args[0]).resetLoginRateLimitingOnSiteUser(
              (IAuthenticatedUser)state[1],
              (Integer)state[2]);
    }
}
