/*
 * Around-advice closure that proceeds into whoami with the string in state slot 1 and returns its
 * result.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure7 extends AroundClosure {
    public AuthenticationService$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).whoami((String) state[1]);
    }
}
