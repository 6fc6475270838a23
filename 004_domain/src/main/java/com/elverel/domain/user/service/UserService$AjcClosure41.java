/*
 * Proceeds from around advice into UserService.getUserPrefs, with the caller and a raw collection
 * taken from state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure41 extends AroundClosure {

    public UserService$AjcClosure41(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // The collection is not checked here; it is forwarded as is, and the result is returned
        // unchanged.
        return ((UserService)args[0]).getUserPrefs((IAuthenticatedUser)state[1], (Collection)state[2]);
    }
}
