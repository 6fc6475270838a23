/*
 * Proceeds from around advice into the String overload of UserService.getGuestUser.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure21 extends AroundClosure {

    public UserService$AjcClosure21(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Casting state[1] to String selects this overload, so an Integer stored here would throw
        // ClassCastException.
        return ((UserService)args[0]).getGuestUser((String)state[1]);
    }
}
