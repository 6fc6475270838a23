/*
 * Around-advice closure for createInitialUserForSystemUser, whose argument order differs from the
 * sibling closures: state slot 1 is the pending-items tracker, slot 2 the authenticated user and
 * slot 3 the SystemUser entity.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.entity.SystemUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure113 extends AroundClosure { 
    public UserManagementService$AjcClosure113(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        // The body's result is returned as is to the advice.
        return UserManagementService.createInitialUserForSystemUser_aroundBody112(
              (UserManagementService)temp_args[0],
              (IPendingItemsTracker)state[1],
              (IAuthenticatedUser)state[2],
              (SystemUser)state[3]);
    }
}
