/*
 * Lets AspectJ around advice proceed into createHiddenSiteUserForSystemAdmin: the closure holds
 * the captured call arguments, and run replays them against the service instance passed in at
 * proceed time.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure1 extends AroundClosure { 

    public UserManagementService$AjcClosure1(Object[] state) {
        super(state);
    }

    /**
     * The target comes from temp_args[0] and the arguments from state slots 1 to 3, while slot 0
     * is not read; the body's result is returned unchanged.
     */
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        return UserManagementService.createHiddenSiteUserForSystemAdmin_aroundBody0(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              (String)state[2],
              (SystemUserId)state[3]);
    }
}
