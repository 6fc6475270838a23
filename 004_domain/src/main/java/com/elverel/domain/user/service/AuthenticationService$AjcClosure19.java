/*
 * Around-advice closure for the login overload that takes SessionParameters: state slots 1 to 3
 * hold strings, slot 4 the session parameters and slot 5 the Set, all cast before the call.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.auth.SessionParameters;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure19 extends AroundClosure {
    public AuthenticationService$AjcClosure19(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).login((String) state[1], (String) state[2], (String) state[3], (SessionParameters) state[4], (Set) state[5]);
    }
}
