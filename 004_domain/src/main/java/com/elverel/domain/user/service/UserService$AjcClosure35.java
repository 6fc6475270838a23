/*
 * Proceeds from around advice into UserService.unlicenseUser after unboxing the int in state[1].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure35 extends AroundClosure {

    public UserService$AjcClosure35(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ((UserService)args[0]).unlicenseUser(Conversions.intValue(state[1]), (IAuthenticatedUser)state[2]);
        // unlicenseUser returns nothing, so the advice always sees null here.
        return null;
    }
}
