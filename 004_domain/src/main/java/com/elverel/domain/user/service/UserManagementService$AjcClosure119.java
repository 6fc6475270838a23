/*
 * Around-advice closure for generatePasswordResetToken: unlike most siblings it carries no
 * authenticated user, only the string in state slot 1, and run returns null after the body.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure119 extends AroundClosure { 
    public UserManagementService$AjcClosure119(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.generatePasswordResetToken_aroundBody118(
              (UserManagementService)temp_args[0],
              (String)state[1]);
        return null;
    }
}
