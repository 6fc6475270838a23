/*
 * Around-advice closure that proceeds into resetOpenIdSub on the service in args[0], casting state
 * slots 1 and 2 to its user and string arguments.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure11 extends AroundClosure {
    public AuthenticationService$AjcClosure11(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ((AuthenticationService) args[0]).resetOpenIdSub((IAuthenticatedUser) state[1], (String) state[2]);
        // The target method is void, so null is returned.
        return null;
    }
}
