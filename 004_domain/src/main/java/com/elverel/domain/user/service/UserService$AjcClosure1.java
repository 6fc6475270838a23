/*
 * Lets AspectJ around advice proceed into UserService.updateLoginTimeAsyncHelper. The receiver
 * comes from args[0] of run, and the int and Date arguments come from the captured state.
 */
package com.elverel.domain.user.service;

import java.util.Date;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure1 extends AroundClosure {

    public UserService$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ((UserService)args[0]).updateLoginTimeAsyncHelper(Conversions.intValue(state[1]), (Date)state[2]);
        // The wrapped method returns void, so the advice always gets null as the result.
        return null;
    }
}
