/*
 * Around-advice closure that proceeds into authenticate with two strings from state slots 1 and 2;
 * unlike most sibling closures, its run declares no checked exception.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure25 extends AroundClosure {
    public AuthenticationService$AjcClosure25(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).authenticate((String) state[1], (String) state[2]);
    }
}
