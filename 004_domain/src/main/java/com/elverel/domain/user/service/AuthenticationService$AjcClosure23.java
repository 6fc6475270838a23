/*
 * Around-advice closure for the five-argument loginWithImpersonationOrAsSelf, which takes one
 * string fewer than the overload in AuthenticationService$AjcClosure21; slots 1 to 3 are strings,
 * slot 4 is SessionParameters and slot 5 a Set.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.auth.SessionParameters;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure23 extends AroundClosure {
    public AuthenticationService$AjcClosure23(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).loginWithImpersonationOrAsSelf((String) state[1], (String) state[2], (String) state[3], (SessionParameters) state[4], (Set) state[5]);
    }
}
