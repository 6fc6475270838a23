/*
 * Replays addGuestUserToAllSites with the authenticated user from state slot 1. The receiver comes
 * from the run arguments, and run returns null because the method has no result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure39 extends AroundClosure
{
     public InternalUserActions$AjcClosure39(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[1];

        actions.addGuestUserToAllSites(authenticatedUser);
		return null;
    }
}
