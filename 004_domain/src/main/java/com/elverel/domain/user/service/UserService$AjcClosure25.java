/*
 * Proceeds from around advice into UserService.getUsersForIds, forwarding the caller and the id
 * collection from the closure state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure25 extends AroundClosure {

    public UserService$AjcClosure25(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = super.state;
        // The ids are passed as a raw Collection, and their element types are not checked here.
        return ((UserService)args[0]).getUsersForIds((IAuthenticatedUser)state[1], (Collection)state[2]);
    }
}
