/*
 * Proceeds from around advice into UserService.getAccessibleSiteCount.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure51 extends AroundClosure {

    public UserService$AjcClosure51(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Because run must return Object, the primitive int count is boxed with
        // Conversions.intObject; a count of 3, for example, comes back as Integer 3.
        return Conversions.intObject(((UserService)args[0]).getAccessibleSiteCount((IAuthenticatedUser)state[1]));
    }
}
