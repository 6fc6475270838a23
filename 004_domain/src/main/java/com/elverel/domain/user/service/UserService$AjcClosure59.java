/*
 * Proceeds from around advice into UserService.getLocaleForSystemUser, using the SystemUserId from
 * state[1].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure59 extends AroundClosure {

    public UserService$AjcClosure59(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Returns whatever the service yields, including null, with no conversion.
        return ((UserService)args[0]).getLocaleForSystemUser((SystemUserId)state[1]);
    }
}
