/*
 * Around-advice closure for updateDisplayMode: run takes the authenticated user and the
 * IUserPref.DisplayMode from the captured state and invokes the body on the service instance
 * passed to proceed.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUserPref;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure107 extends AroundClosure { 
    public UserManagementService$AjcClosure107(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.updateDisplayMode_aroundBody106(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              (IUserPref.DisplayMode)state[2]);
        // Nothing comes back from the body, so null is returned.
        return null;
    }
}
