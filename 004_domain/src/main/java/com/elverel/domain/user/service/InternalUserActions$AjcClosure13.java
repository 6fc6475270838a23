/*
 * Replays addUserToDefaultSite with the tracker, authenticated user, site and system user held in
 * state slots 1 to 4. The receiver comes from the run arguments at index 0.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISite;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.entity.SystemUser;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure13 extends AroundClosure
{
     public InternalUserActions$AjcClosure13(Object[] args) 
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

        SystemUser systemUser = (SystemUser)closureState[4];

        // The called method yields no value, so run returns null to meet the Object return type
        // that AroundClosure.run requires.
        actions.addUserToDefaultSite(pendingItemsTracker, authenticatedUser, site, systemUser);
		return null;
    }
}
