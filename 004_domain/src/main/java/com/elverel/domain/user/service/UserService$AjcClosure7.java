/*
 * Proceeds from around advice into UserService.getSiteUsers and returns its result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.PagingParams;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.EnumSet;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure7 extends AroundClosure {

    public UserService$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) throws Throwable {
        Object[] state = super.state;
        // The four arguments come from state slots 1 to 4; compared with the getAllSiteUsers
        // closure, this one adds PagingParams at slot 4.
        return ((UserService)args[0]).getSiteUsers((IAuthenticatedUser)state[1], (Integer)state[2], (EnumSet)state[3], (PagingParams)state[4]);
    }
}
