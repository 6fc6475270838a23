/*
 * Proceeds from around advice into UserService.setSuppressGettingStartedNotifications, with the
 * SystemUserId and the flag taken from state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure71 extends AroundClosure {

    public UserService$AjcClosure71(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ((UserService)args[0]).setSuppressGettingStartedNotifications((SystemUserId)state[1], Conversions.booleanValue(state[2]));
        // state[2] is unboxed to boolean before the call, and because the method is void the
        // result is null.
        return null;
    }
}
