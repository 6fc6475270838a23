/*
 * Around-advice closure for updatePassword: run passes the authenticated user, the target
 * SystemUserId and three strings from state slots 1 to 5 to the body, invoked on temp_args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure27 extends AroundClosure { 
    public UserManagementService$AjcClosure27(Object[] state) {
        super(state);
    }

    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.updatePassword_aroundBody26(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              (SystemUserId)state[2],
              (String)state[3],
              (String)state[4],
              (String)state[5]);
        // No value results, so proceed gets null.
        return null;
    }
}
