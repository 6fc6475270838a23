/*
 * Around-advice closure that proceeds into openIdConnectAuthenticate with the string in state slot
 * 1, returning its result.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure9 extends AroundClosure {
    public AuthenticationService$AjcClosure9(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).openIdConnectAuthenticate((String) state[1]);
    }
}
