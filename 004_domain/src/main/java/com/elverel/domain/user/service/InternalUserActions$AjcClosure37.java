/*
 * Replays importDefaultSiteDefaultProjectOwner with the tracker, authenticated user and site from
 * state slots 1 to 3. The call's result is returned.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISite;
import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure37 extends AroundClosure
{
     public InternalUserActions$AjcClosure37(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        // Only index 0 of the run arguments is read, for the receiver. A wrong type here or in any
        // state slot surfaces as a ClassCastException before the target method runs.
        InternalUserActions actions = (InternalUserActions)args[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[2];

        ISite site = (ISite)closureState[3];

        Object result = actions.importDefaultSiteDefaultProjectOwner(pendingItemsTracker, authenticatedUser, site); // return its results
		return result;
    }
}
