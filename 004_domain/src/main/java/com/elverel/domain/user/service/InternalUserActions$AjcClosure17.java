/*
 * Replays the addUserToSite overload keyed by a numeric site id rather than a site object. It
 * passes the tracker, authenticated user, id, system user, role and settings set from state slots
 * 1 to 6, then returns the result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.entity.SystemUser;

import java.util.EnumSet;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class InternalUserActions$AjcClosure17 extends AroundClosure
{
     public InternalUserActions$AjcClosure17(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[2];

        // The id is held boxed in the Object state array, so Conversions.intValue unwraps it back
        // to the primitive int that the method parameter needs.
        int siteId = Conversions.intValue(closureState[3]);

        SystemUser systemUser = (SystemUser)closureState[4];

        SiteRole siteRole = (SiteRole)closureState[5];

        EnumSet authSettings =
                (EnumSet)closureState[6];

        Object result = actions.addUserToSite(pendingItemsTracker, authenticatedUser, siteId, systemUser, siteRole, authSettings); // return its results
		return result;
    }
}
