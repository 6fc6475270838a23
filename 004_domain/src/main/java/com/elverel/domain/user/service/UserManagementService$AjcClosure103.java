/*
 * Around-advice closure for updateUserStartPage: run casts state slots 1 to 3 back to the
 * authenticated user, the target user id and the page string, then invokes the body on
 * temp_args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure103 extends AroundClosure { 
    public UserManagementService$AjcClosure103(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.updateUserStartPage_aroundBody102(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              (SystemUserId)state[2],
              (String)state[3]);
        // The body returns nothing, so run hands back null to the advice.
        return null;
    }
}
