/*
 * Replays createUserImageForSystemUser with a UserActionParams object from state slot 1 and the
 * system user from slot 2. The receiver comes from the run arguments, and run returns null as the
 * method yields nothing.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.service.impl.UserActionParams;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure41 extends AroundClosure
{
     public InternalUserActions$AjcClosure41(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        UserActionParams params = (UserActionParams)closureState[1];

        SystemUser systemUser = (SystemUser)closureState[2];

        actions.createUserImageForSystemUser(params, systemUser);
		return null;
    }
}
