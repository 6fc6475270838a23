/*
 * Around-advice closure for updateUserSiteRoleWithNewTransaction, which carries six arguments: the
 * authenticated user in slot 1, then boxed ints in slots 2 and 6, unboxed with
 * Conversions.intValue, with a string, a SystemUserId and a SiteRole between them.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure43 extends AroundClosure { 
    public UserManagementService$AjcClosure43(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        // The instance method on temp_args[0] supplies run's return value.
        return ((UserManagementService)temp_args[0]).updateUserSiteRoleWithNewTransaction(
              (IAuthenticatedUser)state[1],
              Conversions.intValue(state[2]),
              (String)state[3],
              (SystemUserId)state[4],
              (SiteRole)state[5],
              Conversions.intValue(state[6]));
    }
}
