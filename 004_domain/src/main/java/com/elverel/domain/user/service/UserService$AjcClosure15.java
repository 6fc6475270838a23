/*
 * Proceeds from around advice into UserService.getUserByName, with the arguments read back from
 * the closure state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure15 extends AroundClosure {

    public UserService$AjcClosure15(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = super.state;
        // state[4] holds a boxed Boolean, which Conversions.booleanValue unboxes for the primitive
        // parameter, while state[3] stays an Integer.
        return ((UserService)args[0]).getUserByName((IAuthenticatedUser)state[1], (String)state[2], (Integer)state[3], Conversions.booleanValue(state[4]));
    }
}
