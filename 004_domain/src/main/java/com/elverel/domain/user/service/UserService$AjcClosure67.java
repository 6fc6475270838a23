/*
 * Proceeds from around advice into the SystemUserId-and-int overload of
 * UserService.ensureSiteMembership.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure67 extends AroundClosure {

    public UserService$AjcClosure67(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ((UserService)args[0]).ensureSiteMembership((SystemUserId)state[1], Conversions.intValue(state[2]));
        // The int comes from state[2] through Conversions.intValue, and because the call is void,
        // null is returned.
        return null;
    }
}
