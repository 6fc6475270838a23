/*
 * Proceeds from around advice into UserService.ensureUserIsMemberOfAllUsersGroup, rebuilding the
 * tracker, user and int arguments from state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.entity.User;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure69 extends AroundClosure {

    public UserService$AjcClosure69(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ((UserService)args[0]).ensureUserIsMemberOfAllUsersGroup((IPendingItemsTracker)state[1], (User)state[2], Conversions.intValue(state[3]));
        // Slots 1 to 3 hold the tracker, the User entity and the boxed int; the call is void, so
        // the advice gets null.
        return null;
    }
}
