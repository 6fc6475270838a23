/*
 * Proceeds from around advice into the two-argument overload of UserService.getUserForLuid.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure33 extends AroundClosure {

    public UserService$AjcClosure33(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Unlike the closure for the three-argument overload, this run declares no checked
        // exceptions, so the wrapped overload declares none.
        return ((UserService)args[0]).getUserForLuid((IAuthenticatedUser)state[1], (String)state[2]);
    }
}
