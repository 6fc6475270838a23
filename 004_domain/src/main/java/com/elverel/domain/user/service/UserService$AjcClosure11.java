/*
 * Lets AspectJ around advice proceed into UserService.getSiteUser and hands its result back
 * unchanged.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure11 extends AroundClosure {

    public UserService$AjcClosure11(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = super.state;
        // The receiver comes from args[0] of run, and the three method arguments come from state
        // slots 1 to 3; state[0] is not read.
        return ((UserService)args[0]).getSiteUser((IAuthenticatedUser)state[1], (String)state[2], (SystemUserId)state[3]);
    }
}
