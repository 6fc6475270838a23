/*
 * Proceeds from around advice into UserService.getSitesWithMembershipToLogin for the SystemUserId
 * held in state[1].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure49 extends AroundClosure {

    public UserService$AjcClosure49(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Has the same shape as the getSitesWithMembership closure; only the target method
        // differs.
        return ((UserService)args[0]).getSitesWithMembershipToLogin((SystemUserId)state[1]);
    }
}
