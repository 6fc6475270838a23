/*
 * Around-advice closure for updateUserNameAndEmail: run replays the authenticated user, the
 * SystemUserId and the single string from state slots 1 to 3 on the service supplied in
 * temp_args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure13 extends AroundClosure { 
    public UserManagementService$AjcClosure13(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.updateUserNameAndEmail_aroundBody12(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              (SystemUserId)state[2],
              (String)state[3]);
        // Null goes back to the advice because the body is void.
        return null;
    }
}
