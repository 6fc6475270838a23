/*
 * Around-advice closure for updateSiteUserDomain that replays the captured call against the
 * service in temp_args[0]: an authenticated user, an int and four strings, taken from state slots
 * 1 to 6.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure105 extends AroundClosure { 
    public UserManagementService$AjcClosure105(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        // Slot 2 holds the int boxed as an object, and Conversions.intValue turns it back into a
        // primitive for the body's int parameter.
        UserManagementService.updateSiteUserDomain_aroundBody104(
              (UserManagementService)temp_args[0],
              (IAuthenticatedUser)state[1],
              Conversions.intValue(state[2]),
              (String)state[3],
              (String)state[4],
              (String)state[5],
              (String)state[6]);
        return null;
    }
}
