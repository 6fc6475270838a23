/*
 * Around-advice closure for updateUserImageData: the authenticated user, the target SystemUserId
 * and the image byte array are taken from state slots 1 to 3 and replayed on temp_args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure123 extends AroundClosure { 
    public UserManagementService$AjcClosure123(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.updateUserImageData_aroundBody122(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              (SystemUserId)state[2],
              (byte[])state[3]);
        // The body returns nothing, so run returns null.
        return null;
    }
}
