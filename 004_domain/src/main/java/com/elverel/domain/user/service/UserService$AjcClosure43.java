/*
 * Proceeds from around advice into
 * UserService.deleteSiteUserPrefsForAllHiddenSystemAdminUsersOnSite, using the int taken from
 * state[1].
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure43 extends AroundClosure {

    public UserService$AjcClosure43(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ((UserService)args[0]).deleteSiteUserPrefsForAllHiddenSystemAdminUsersOnSite(Conversions.intValue(state[1]));
        // The int argument is unboxed from state[1], and because the call is void the advice
        // receives null.
        return null;
    }
}
