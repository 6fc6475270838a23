/*
 * Proceeds from around advice into UserService.validateUser and hands its result back.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure3 extends AroundClosure {

    public UserService$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Slots 1 to 3 map, in order, to one Integer and two String parameters.
        return ((UserService)args[0]).validateUser((Integer)state[1], (String)state[2], (String)state[3]);
    }
}
