/*
 * Proceeds from around advice into UserService.getUserQuota and returns its result.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure45 extends AroundClosure {

    public UserService$AjcClosure45(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // state[1] is unboxed to an int with Conversions.intValue before the call.
        return ((UserService)args[0]).getUserQuota(Conversions.intValue(state[1]));
    }
}
