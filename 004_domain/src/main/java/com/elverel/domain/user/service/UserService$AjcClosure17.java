/*
 * Proceeds from around advice into UserService.getVisibleUsersByGroupId and passes its result back
 * to the advice.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.PagingParams;
import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure17 extends AroundClosure {

    public UserService$AjcClosure17(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = super.state;
        // The slot order must match the parameter order: user at 1, group id at 2, paging params
        // at 3. If it doesn't, the call fails with ClassCastException.
        return ((UserService)args[0]).getVisibleUsersByGroupId((IAuthenticatedUser)state[1], (Integer)state[2], (PagingParams)state[3]);
    }
}
