/*
 * Replays createSiteUserForGuest with the tracker, authenticated user, site and a flag from state
 * slots 1 to 4. The call's result is returned.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISite;
import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class InternalUserActions$AjcClosure7 extends AroundClosure
{
     public InternalUserActions$AjcClosure7(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[2];

        ISite site = (ISite)closureState[3];

        // The flag is stored boxed in the Object state array, so Conversions.booleanValue unwraps
        // it into the primitive boolean that the method parameter takes.
        boolean flag = Conversions.booleanValue(closureState[4]);

        Object result = actions.createSiteUserForGuest(pendingItemsTracker, authenticatedUser, site, flag); // return its results
		return result;
    }
}
