/*
 * Proceeds from around advice into UserService.getUserForId and returns its result.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure23 extends AroundClosure {

    public UserService$AjcClosure23(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // The id stays a boxed Integer, so a null captured id is passed through as null.
        return ((UserService)args[0]).getUserForId((Integer)state[1]);
    }
}
