/*
 * Replays createSiteUserUnlicensed with the tracker, site and system user from state slots 1 to 3.
 * The call's result is returned.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISite;
import com.elverel.domain.user.entity.SystemUser;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure5 extends AroundClosure
{
     public InternalUserActions$AjcClosure5(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        // The receiver comes from index 0 of the run arguments rather than from the state. State
        // slot 0 is therefore not read, and the arguments begin at slot 1.
        InternalUserActions actions = (InternalUserActions)args[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        ISite site = (ISite)closureState[2];

        SystemUser systemUser = (SystemUser)closureState[3];

        Object result = actions.createSiteUserUnlicensed(pendingItemsTracker, site, systemUser); // return its results
		return result;
    }
}
