/*
 * Around-advice closure for resolveAuthToken: state slot 1 is the string, and slots 2 and 3 hold
 * boxed booleans that Conversions.booleanValue unboxes before the call.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AuthenticationService$AjcClosure3 extends AroundClosure {
    public AuthenticationService$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).resolveAuthToken((String) state[1], Conversions.booleanValue(state[2]), Conversions.booleanValue(state[3]));
    }
}
