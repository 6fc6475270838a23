/*
 * Proceeds from around advice into UserService.setNotificationEnabledForSiteUser.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure73 extends AroundClosure {

    public UserService$AjcClosure73(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ((UserService)args[0]).setNotificationEnabledForSiteUser((IAuthenticatedUser)state[1], Conversions.intValue(state[2]), Conversions.booleanValue(state[3]));
        // state[2] is unboxed to int and state[3] to boolean before the call; because the method
        // is void, null goes back to the advice.
        return null;
    }
}
