/*
 * Around-advice closure for switchSiteRequiresCrossSiteWrapper: the user comes from state slot 1,
 * an int unboxed from slot 2 and SessionParameters from slot 3, and the result is returned as is.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auth.SessionParameters;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AuthenticationService$AjcClosure37 extends AroundClosure {
    public AuthenticationService$AjcClosure37(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).switchSiteRequiresCrossSiteWrapper((IAuthenticatedUser) state[1], Conversions.intValue(state[2]), (SessionParameters) state[3]);
    }
}
