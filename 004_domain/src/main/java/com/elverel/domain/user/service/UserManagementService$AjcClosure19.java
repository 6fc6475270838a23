/*
 * Around-advice closure for deleteGroupInternal, built like the deleteGroup closure: the
 * authenticated user comes from slot 1 and the int from slot 2, unboxed by Conversions.intValue,
 * then the body runs on temp_args[0] and null is returned.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure19 extends AroundClosure { 
    public UserManagementService$AjcClosure19(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.deleteGroupInternal_aroundBody18(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              Conversions.intValue(state[2]));
        return null;
    }
}
