/*
 * AspectJ around-advice closure for updating a user's language: run unpacks the stored arguments
 * and calls the static updateUserLanguage with the service instance supplied when the advice
 * proceeds.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure101 extends AroundClosure { 
    public UserManagementService$AjcClosure101(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        UserManagementService.updateUserLanguage(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              (SystemUserId)state[2],
              (String)state[3]);
        // The call yields no value, so proceed receives null.
        return null;
    }
}
