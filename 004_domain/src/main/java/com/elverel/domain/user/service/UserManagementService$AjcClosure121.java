/*
 * Around-advice closure for resetPassword: run forwards three captured strings from state slots 1
 * to 3, with no authenticated user, to the body on temp_args[0] and returns null.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure121 extends AroundClosure { 
    public UserManagementService$AjcClosure121(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.resetPassword_aroundBody120(
              (UserManagementService)temp_args[0],
              (String)state[1],
              (String)state[2],
              (String)state[3]);
        return null;
    }
}
