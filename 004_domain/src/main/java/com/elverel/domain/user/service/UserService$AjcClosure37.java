/*
 * Proceeds from around advice into UserService.reallyActuallyDeleteUser, rebuilding its four
 * arguments from the closure state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure37 extends AroundClosure {

    public UserService$AjcClosure37(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // state[2] and state[4] are unboxed to int and boolean, while state[3] stays a nullable
        // Integer.
        Object[] state = super.state;
        ((UserService)args[0]).reallyActuallyDeleteUser((IAuthenticatedUser)state[1], Conversions.intValue(state[2]), (Integer)state[3], Conversions.booleanValue(state[4]));
        // The wrapped method is void, so null is returned.
        return null;
    }
}
