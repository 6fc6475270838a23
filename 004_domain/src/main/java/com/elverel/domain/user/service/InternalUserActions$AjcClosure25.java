/*
 * Replays reportFailedPasswordAttempt for the system user in state slot 1. The receiver is taken
 * from the run arguments at index 0, and run returns null as the method has no result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.entity.SystemUser;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure25 extends AroundClosure
{
     public InternalUserActions$AjcClosure25(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        SystemUser systemUser = (SystemUser)closureState[1];

        actions.reportFailedPasswordAttempt(systemUser);
		return null;
    }
}
