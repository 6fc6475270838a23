/*
 * Around-advice closure that proceeds into resetAllOpenIdSubs on the service in args[0], passing
 * the user held in state slot 1.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure13 extends AroundClosure {
    public AuthenticationService$AjcClosure13(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ((AuthenticationService) args[0]).resetAllOpenIdSubs((IAuthenticatedUser) state[1]);
        // Returns null because the target method is void.
        return null;
    }
}
