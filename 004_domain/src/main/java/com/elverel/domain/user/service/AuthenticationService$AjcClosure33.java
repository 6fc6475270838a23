/*
 * Around-advice closure for the login overload whose first argument is an int: slot 1 is unboxed
 * with Conversions.intValue, then SystemUserId, SessionParameters and a Set come from slots 2 to
 * 4.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.SessionParameters;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AuthenticationService$AjcClosure33 extends AroundClosure {
    public AuthenticationService$AjcClosure33(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).login(Conversions.intValue(state[1]), (SystemUserId) state[2], (SessionParameters) state[3], (Set) state[4]);
    }
}
