/*
 * Replays findOrCreateSystemUserInDomain with the tracker, authenticated user, system user, domain
 * and a string from state slots 1 to 5. The call's result is returned.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.entity.Domain;
import com.elverel.domain.user.entity.SystemUser;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure33 extends AroundClosure
{
     public InternalUserActions$AjcClosure33(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        // The receiver comes from the run arguments at index 0. The state must hold the five
        // arguments in parameter order, because each slot is cast to a fixed type and a mismatch
        // throws ClassCastException.
        InternalUserActions actions = (InternalUserActions)args[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[2];

        SystemUser systemUser = (SystemUser)closureState[3];

        Domain domain = (Domain)closureState[4];

        String text = (String)closureState[5];

        Object result = actions.findOrCreateSystemUserInDomain(pendingItemsTracker, authenticatedUser, systemUser, domain, text); // return its results
		return result;
    }
}
