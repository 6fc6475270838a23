/*
 * Proceeds from around advice into the Integer overload of UserService.getGuestUser.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure19 extends AroundClosure {

    public UserService$AjcClosure19(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // The Integer cast on state[1] selects this overload instead of the String one.
        return ((UserService)args[0]).getGuestUser((Integer)state[1]);
    }
}
