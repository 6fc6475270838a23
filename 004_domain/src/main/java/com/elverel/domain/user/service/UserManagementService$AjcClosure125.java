/*
 * Around-advice closure for updateUsersBasedOnCurrentLicenseStatus, which takes no arguments
 * besides the service; the primitive boolean result is boxed with Conversions.booleanObject so run
 * can return it as an Object.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure125 extends AroundClosure { 
    public UserManagementService$AjcClosure125(Object[] state) {
        super(state);
    }
    
    public Object run(Object[] temp_args) {
        Object[] state = super.state;
        return Conversions.booleanObject(UserManagementService.updateUsersBasedOnCurrentLicenseStatus_aroundBody124(
              (UserManagementService)temp_args[0]));
    }
}
