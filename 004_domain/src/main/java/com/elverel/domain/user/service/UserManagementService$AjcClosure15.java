/*
 * Around-advice closure for updateUserState: run casts state slots 1 to 3 to the authenticated
 * user, the target SystemUserId and the new ISystemUser.State value, then calls the body on
 * temp_args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure15 extends AroundClosure { 
    public UserManagementService$AjcClosure15(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.updateUserState_aroundBody14(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              (SystemUserId)state[2],
              (ISystemUser.State)state[3]);
        // Returns null because no result is produced.
        return null;
    }
}
