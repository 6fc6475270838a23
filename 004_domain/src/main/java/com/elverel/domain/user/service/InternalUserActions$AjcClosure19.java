/*
 * Replays hideSystemAdminUser with the tracker and user from state slots 1 and 2. The receiver
 * comes from the run arguments at index 0.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.entity.User;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure19 extends AroundClosure
{
     public InternalUserActions$AjcClosure19(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        User user = (User)closureState[2];

        // hideSystemAdminUser returns nothing, so run returns null.
        actions.hideSystemAdminUser(pendingItemsTracker, user);
		return null;
    }
}
