/*
 * Proceeds from around advice into UserService.getSitesWithMembership for the SystemUserId held in
 * state[1].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure47 extends AroundClosure {

    public UserService$AjcClosure47(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // The service's result goes back to the advice without change.
        return ((UserService)args[0]).getSitesWithMembership((SystemUserId)state[1]);
    }
}
