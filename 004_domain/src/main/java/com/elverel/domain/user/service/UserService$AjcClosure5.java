/*
 * Proceeds from around advice into UserService.getAllSiteUsers and returns its result to the
 * advice.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.EnumSet;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure5 extends AroundClosure {

    public UserService$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = super.state;
        // state[3] is cast to a raw EnumSet, so its element type is not checked at this cast.
        return ((UserService)args[0]).getAllSiteUsers((IAuthenticatedUser)state[1], (Integer)state[2], (EnumSet)state[3]);
    }
}
