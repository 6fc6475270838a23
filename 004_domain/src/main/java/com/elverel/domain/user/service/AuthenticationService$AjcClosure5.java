/*
 * Around-advice closure for resolveSessionId: a string comes from state slot 1 and a boolean is
 * unboxed from slot 2 with Conversions.booleanValue, called on the service in args[0].
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AuthenticationService$AjcClosure5 extends AroundClosure {
    public AuthenticationService$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).resolveSessionId((String) state[1], Conversions.booleanValue(state[2]));
    }
}
