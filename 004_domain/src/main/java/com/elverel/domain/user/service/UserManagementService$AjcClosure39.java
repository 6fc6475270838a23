/*
 * Around-advice closure for getNextPasswordValidationAttemptDate: run passes the single string
 * from state slot 1 to the instance method on temp_args[0] and returns its result.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure39 extends AroundClosure { 
    public UserManagementService$AjcClosure39(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        return ((UserManagementService)temp_args[0]).getNextPasswordValidationAttemptDate(
              (String)state[1]);
    }
}
