/*
 * Around-advice closure for updateUsersGroupMembership: the authenticated user and three raw Set
 * values from state slots 2 to 4 are passed, in that order, to the body on temp_args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure23 extends AroundClosure { 
    public UserManagementService$AjcClosure23(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        // The Sets are cast without element types, so their contents are not checked here.
        UserManagementService.updateUsersGroupMembership_aroundBody22(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              (Set)state[2],
              (Set)state[3],
              (Set)state[4]);
        return null;
    }
}
