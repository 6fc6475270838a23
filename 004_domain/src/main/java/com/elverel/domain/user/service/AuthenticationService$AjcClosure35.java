/*
 * Around-advice closure for the login overload whose first argument is a string rather than the
 * int in AuthenticationService$AjcClosure33; slots 2 to 4 hold SystemUserId, SessionParameters and
 * a Set.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.SessionParameters;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure35 extends AroundClosure {
    public AuthenticationService$AjcClosure35(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).login((String) state[1], (SystemUserId) state[2], (SessionParameters) state[3], (Set) state[4]);
    }
}
