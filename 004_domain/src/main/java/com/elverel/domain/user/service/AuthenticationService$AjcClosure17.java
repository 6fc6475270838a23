/*
 * Around-advice closure for the four-argument login overload: three strings come from state slots
 * 1 to 3 and a raw Set from slot 4, and the result is returned unchanged.
 */
package com.elverel.domain.user.service;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure17 extends AroundClosure {
    public AuthenticationService$AjcClosure17(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).login((String) state[1], (String) state[2], (String) state[3], (Set) state[4]);
    }
}
