/*
 * Proceeds from around advice into UserService.getUsersForLuids, with the caller and the list
 * captured in the closure state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure31 extends AroundClosure {

    public UserService$AjcClosure31(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = super.state;
        // state[2] must be a List, not just a Collection, or the cast throws.
        return ((UserService)args[0]).getUsersForLuids((IAuthenticatedUser)state[1], (List)state[2]);
    }
}
