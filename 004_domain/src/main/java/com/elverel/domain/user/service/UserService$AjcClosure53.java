/*
 * Proceeds from around advice into UserService.doesUserBelongToLicenseUponLoginGroups and hands
 * back its boolean answer in boxed form.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure53 extends AroundClosure {

    public UserService$AjcClosure53(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = super.state;
        // The int in state[2] is unboxed on the way in, and the primitive boolean result is boxed
        // with Conversions.booleanObject on the way out, since run returns Object.
        return Conversions.booleanObject(((UserService)args[0]).doesUserBelongToLicenseUponLoginGroups((IAuthenticatedUser)state[1], Conversions.intValue(state[2])));
    }
}
