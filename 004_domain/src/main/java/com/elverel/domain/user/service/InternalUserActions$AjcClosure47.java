/*
 * Replays setSystemAdminSiteRoles with the tracker and authenticated user from state slots 1 and
 * 2, on the receiver from the run arguments at index 0. It returns null because the method yields
 * nothing.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure47 extends AroundClosure
{
     public InternalUserActions$AjcClosure47(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[2];

        actions.setSystemAdminSiteRoles(pendingItemsTracker, authenticatedUser);
		return null;
    }
}
