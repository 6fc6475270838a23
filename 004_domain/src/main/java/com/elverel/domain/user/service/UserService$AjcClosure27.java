/*
 * Proceeds from around advice into UserService.getUsersForIdsMap and returns the map it produces.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure27 extends AroundClosure {

    public UserService$AjcClosure27(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = super.state;
        // The slot layout matches the getUsersForIds closure: the user in state[1] and a raw
        // Collection of ids in state[2].
        return ((UserService)args[0]).getUsersForIdsMap((IAuthenticatedUser)state[1], (Collection)state[2]);
    }
}
