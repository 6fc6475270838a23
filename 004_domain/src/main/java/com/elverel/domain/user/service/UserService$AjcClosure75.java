/*
 * Proceeds from around advice into UserService.setShowWelcomeScreenForSiteUser, with the caller
 * and the flag taken from state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure75 extends AroundClosure {

    public UserService$AjcClosure75(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ((UserService)args[0]).setShowWelcomeScreenForSiteUser((IAuthenticatedUser)state[1], Conversions.booleanValue(state[2]));
        // The boolean in state[2] is unboxed with Conversions.booleanValue, and the void call
        // returns null.
        return null;
    }
}
