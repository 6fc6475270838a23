/*
 * Around-advice closure that proceeds into loginAsGuest, passing a string from state slot 1 and
 * SessionParameters from slot 2, and returns whatever that call returns.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.auth.SessionParameters;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure27 extends AroundClosure {
    public AuthenticationService$AjcClosure27(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).loginAsGuest((String) state[1], (SessionParameters) state[2]);
    }
}
