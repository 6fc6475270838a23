/*
 * Around-advice closure for the six-argument loginWithImpersonationOrAsSelf: four strings come
 * from state slots 1 to 4, then SessionParameters from slot 5 and a Set from slot 6.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.auth.SessionParameters;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure21 extends AroundClosure {
    public AuthenticationService$AjcClosure21(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).loginWithImpersonationOrAsSelf((String) state[1], (String) state[2], (String) state[3], (String) state[4], (SessionParameters) state[5], (Set) state[6]);
    }
}
