/*
 * Carries the arguments of a createSiteUserNoLicenseRequired call through an AspectJ around
 * advice. The constructor hands the captured argument array to AroundClosure, which keeps it as
 * the state field. run then rebuilds the call from that state and returns its result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISite;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.entity.SystemUser;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure1 extends AroundClosure
{
     public InternalUserActions$AjcClosure1(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        // The receiver comes from the run arguments at index 0, not from the state. The other
        // arguments are read from state slots 1 to 4, so the slot order must match the parameter
        // order.
        InternalUserActions actions = (InternalUserActions)args[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        ISite site = (ISite)closureState[2];

        SystemUser systemUser = (SystemUser)closureState[3];

        SiteRole siteRole = (SiteRole)closureState[4];
        
        Object result = actions.createSiteUserNoLicenseRequired(pendingItemsTracker, site, systemUser, siteRole); // return its results
		return result;
    }
}
