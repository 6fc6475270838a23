/*
 * Around-advice closure that proceeds into ssoAuthenticate on the service in args[0], passing
 * three strings from state slots 1 to 3 and returning its result.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class AuthenticationService$AjcClosure15 extends AroundClosure {
    public AuthenticationService$AjcClosure15(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        return ((AuthenticationService) args[0]).ssoAuthenticate((String) state[1], (String) state[2], (String) state[3]);
    }
}
