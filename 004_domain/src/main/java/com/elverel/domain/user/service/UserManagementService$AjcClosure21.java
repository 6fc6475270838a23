/*
 * Around-advice closure for updateGroupName: run takes the authenticated user from slot 1, unboxes
 * the int in state slot 2 and takes the new name string from slot 3, then invokes the body on
 * temp_args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure21 extends AroundClosure { 
    public UserManagementService$AjcClosure21(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.updateGroupName_aroundBody20(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              Conversions.intValue(state[2]),
              (String)state[3]);
        // The body is void, hence null.
        return null;
    }
}
