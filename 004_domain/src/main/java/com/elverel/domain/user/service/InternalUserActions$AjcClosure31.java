/*
 * Replays findOrCreateUserPref for the system user in state slot 1. The receiver is taken from the
 * run arguments at index 0, and run returns whatever that call yields.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.entity.SystemUser;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure31 extends AroundClosure
{
     public InternalUserActions$AjcClosure31(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        SystemUser systemUser = (SystemUser)closureState[1];

        Object result = actions.findOrCreateUserPref(systemUser); // return its results
		return result;
    }
}
