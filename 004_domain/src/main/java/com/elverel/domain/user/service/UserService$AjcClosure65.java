/*
 * Proceeds from around advice into the IAuthenticatedUser overload of
 * UserService.ensureSiteMembership.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure65 extends AroundClosure {

    public UserService$AjcClosure65(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ((UserService)args[0]).ensureSiteMembership((IAuthenticatedUser)state[1]);
        // The wrapped method is void, so null is returned to the advice.
        return null;
    }
}
