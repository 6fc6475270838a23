/*
 * Proceeds from around advice into UserService.getLocalTimeZoneNameForSystemUser, using the
 * SystemUserId from state[1].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure63 extends AroundClosure {

    public UserService$AjcClosure63(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // The name returned by the service is passed straight back to the advice.
        return ((UserService)args[0]).getLocalTimeZoneNameForSystemUser((SystemUserId)state[1]);
    }
}
