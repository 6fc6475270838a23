/*
 * Around-advice closure for updateUserEmail: the captured authenticated user, the target
 * SystemUserId and the email string in state slots 1 to 3 are replayed against the service in
 * temp_args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure11 extends AroundClosure { 
    public UserManagementService$AjcClosure11(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.updateUserEmail_aroundBody10(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              (SystemUserId)state[2],
              (String)state[3]);
        // With no result from the body, the advice's proceed call gets null.
        return null;
    }
}
