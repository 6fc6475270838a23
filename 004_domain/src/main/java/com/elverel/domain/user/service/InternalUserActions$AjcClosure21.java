/*
 * Replays setUsersSiteRolesNoLicenseChecksWithIndexing with the tracker, a list of users, the
 * authenticated user and the role from state slots 1 to 4. It returns null because the method has
 * no result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;

import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure21 extends AroundClosure
{
     public InternalUserActions$AjcClosure21(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        // The list is read as a raw List, so its element type is not checked when it is unpacked.
        List users =
                (List)closureState[2];

        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[3];

        SiteRole siteRole = (SiteRole)closureState[4];

        actions.setUsersSiteRolesNoLicenseChecksWithIndexing(pendingItemsTracker, users, authenticatedUser, siteRole);
		return null;
    }
}
