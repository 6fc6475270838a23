/*
 * Proceeds from around advice into UserService.getUserByNameAndDomainId and returns whatever that
 * method returns.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure13 extends AroundClosure {

    public UserService$AjcClosure13(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = super.state;
        // Both Integer slots are cast, not unboxed, so a null in state[3] or state[4] reaches the
        // method as null.
        return ((UserService)args[0]).getUserByNameAndDomainId((IAuthenticatedUser)state[1], (String)state[2], (Integer)state[3], (Integer)state[4]);
    }
}
