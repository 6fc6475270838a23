/*
 * Around-advice closure for setGuestUserEnabled: run unboxes the captured flag with
 * Conversions.booleanValue and passes it, with the authenticated user, to the body on
 * temp_args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure115 extends AroundClosure { 
    public UserManagementService$AjcClosure115(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.setGuestUserEnabled_aroundBody114(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              Conversions.booleanValue(state[2]));
        // There is no value to pass back, so proceed yields null.
        return null;
    }
}
