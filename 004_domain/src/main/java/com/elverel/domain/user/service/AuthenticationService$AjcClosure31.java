/*
 * Around-advice closure for logoutAll: state slot 1 is the user and slot 2 a boxed int that
 * Conversions.intValue unboxes.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AuthenticationService$AjcClosure31 extends AroundClosure {
    public AuthenticationService$AjcClosure31(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ((AuthenticationService) args[0]).logoutAll((IAuthenticatedUser) state[1], Conversions.intValue(state[2]));
        // logoutAll is void, so null is returned.
        return null;
    }
}
