/*
 * Proceeds from around advice into UserService.getLanguageForSystemUser, using the SystemUserId
 * from state[1].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure57 extends AroundClosure {

    public UserService$AjcClosure57(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // The result goes back to the advice as is, with no conversion.
        return ((UserService)args[0]).getLanguageForSystemUser((SystemUserId)state[1]);
    }
}
