/*
 * Replays createSystemUserInternal with nine arguments read from state slots 1 to 9. In order they
 * are the tracker, authenticated user, three strings, a domain, a fourth string, a flag and a
 * fifth string. The call's result is returned.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.entity.Domain;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class InternalUserActions$AjcClosure29 extends AroundClosure
{
     public InternalUserActions$AjcClosure29(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[2];

        // The string slots are told apart only by position. Swapping any two of slots 3, 4, 5, 7
        // or 9 would still cast cleanly but would pass values to the wrong parameters.
        String firstString = (String)closureState[3];

        String secondString = (String)closureState[4];

        String thirdString = (String)closureState[5];

        Domain domain = (Domain)closureState[6];

        String fourthString = (String)closureState[7];

        boolean flag = Conversions.booleanValue(closureState[8]);

        String fifthString = (String)closureState[9];

        Object result = actions.createSystemUserInternal(pendingItemsTracker, authenticatedUser, firstString, secondString, thirdString, domain, fourthString, flag, fifthString); // return its results
		return result;
    }
}
