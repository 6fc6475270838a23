/*
 * Around-advice closure that proceeds into logout for the user in state slot 1, on the service in
 * args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure29 extends AroundClosure {
    public AuthenticationService$AjcClosure29(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ((AuthenticationService) args[0]).logout((IAuthenticatedUser) state[1]);
        // Void target, so null is returned.
        return null;
    }
}
