/*
 * Proceeds from around advice into UserService.getLocalTimeZoneOffsetForSystemUser, using the
 * SystemUserId from state[1].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure61 extends AroundClosure {

    public UserService$AjcClosure61(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // The result comes back unchanged, and since run declares no checked exceptions, the
        // wrapped method declares none either.
        return ((UserService)args[0]).getLocalTimeZoneOffsetForSystemUser((SystemUserId)state[1]);
    }
}
