/*
 * Proceeds from around advice into UserService.getUserPref for the SystemUserId captured in
 * state[1].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure39 extends AroundClosure {

    public UserService$AjcClosure39(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Returns the preference object exactly as the service returns it.
        return ((UserService)args[0]).getUserPref((SystemUserId)state[1]);
    }
}
