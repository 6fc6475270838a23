/*
 * Replays setSiteUsersSystemUser and returns null, since the method yields nothing.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure35 extends AroundClosure
{
     public InternalUserActions$AjcClosure35(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        // Here the authenticated user sits in slot 1 and the tracker in slot 2. This is the
        // reverse of the slot order in most of these closures and matches this method's parameter
        // order.
        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[1];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[2];

        User user = (User)closureState[3];

        SystemUser systemUser = (SystemUser)closureState[4];

        actions.setSiteUsersSystemUser(authenticatedUser, pendingItemsTracker, user, systemUser);
		return null;
    }
}
