/*
 * Around-advice closure for verifySystemUsersCurrentPassword: unlike the body-calling closures,
 * run invokes the instance method on temp_args[0] directly and boxes its boolean result with
 * Conversions.booleanObject.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure29 extends AroundClosure { 
    public UserManagementService$AjcClosure29(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        return Conversions.booleanObject(((UserManagementService)temp_args[0]).verifySystemUsersCurrentPassword(
              (SystemUserId)state[1],
              (String)state[2]));
    }
}
