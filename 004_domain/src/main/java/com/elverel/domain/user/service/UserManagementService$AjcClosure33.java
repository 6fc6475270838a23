/*
 * Around-advice closure for forcePasswordUpdateOnSiteUser: state slot 2 is cast to Integer rather
 * than unboxed with Conversions.intValue, so the method receives a boxed value, and its result is
 * returned as is.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure33 extends AroundClosure { 
    public UserManagementService$AjcClosure33(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        return ((UserManagementService)temp_args[0]).forcePasswordUpdateOnSiteUser(
              (IAuthenticatedUser)state[1],
              (Integer)state[2]);
    }
}
