/*
 * Proceeds from around advice into the three-argument overload of UserService.getUserForLuid.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure29 extends AroundClosure {

    public UserService$AjcClosure29(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = super.state;
        // state[3] is unboxed to int with Conversions.intValue, and that primitive third parameter
        // is what separates this overload from the two-argument one.
        return ((UserService)args[0]).getUserForLuid((IAuthenticatedUser)state[1], (String)state[2], Conversions.intValue(state[3]));
    }
}
