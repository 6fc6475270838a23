/*
 * Around-advice closure for deleteGroup: the int in state slot 2 is stored boxed and is unboxed
 * with Conversions.intValue before the body runs on temp_args[0], after which null is returned.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure17 extends AroundClosure { 
    public UserManagementService$AjcClosure17(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.deleteGroup_aroundBody16(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              Conversions.intValue(state[2]));
        return null;
    }
}
