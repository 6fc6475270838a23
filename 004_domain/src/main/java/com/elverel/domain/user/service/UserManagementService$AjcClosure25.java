/*
 * Around-advice closure for updateExpiredPassword: run forwards four captured strings from state
 * slots 1 to 4, with no authenticated user, to the body on the service in temp_args[0].
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure25 extends AroundClosure { 
    public UserManagementService$AjcClosure25(Object[] state) {
        super(state);
    }

    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.updateExpiredPassword_aroundBody24(
              (UserManagementService)temp_args[0],
              (String)state[1],
              (String)state[2],
              (String)state[3],
              (String)state[4]);
        // Returns null because the body is void.
        return null;
    }
}
