/*
 * Replays the seven-argument addUserToSite overload that takes a site object. run unpacks the
 * tracker, authenticated user, site, system user, role, a single auth setting and a set of
 * settings from the captured state. It returns whatever that call returns.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISite;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.entity.SystemUser;

import java.util.EnumSet;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure11 extends AroundClosure
{
     public InternalUserActions$AjcClosure11(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        // Only the receiver is read from the run arguments, and state slot 0 is not read. Slots 1
        // to 7 must line up with the parameter order, because each slot is cast to a fixed type.
        InternalUserActions actions = (InternalUserActions)args[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[2];

        ISite site = (ISite)closureState[3];

        SystemUser systemUser = (SystemUser)closureState[4];

        SiteRole siteRole = (SiteRole)closureState[5];

        SiteUserAuthSetting authSetting = (SiteUserAuthSetting)closureState[6];
        // Slot 7 is cast to the raw EnumSet, so its element type is not checked when it is
        // unpacked.
        EnumSet<SiteUserAuthSetting> authSettings =
                (EnumSet)closureState[7];

        Object result = actions.addUserToSite(pendingItemsTracker, authenticatedUser, site, systemUser, siteRole, authSetting, (EnumSet) authSettings); // return its results
		return result;
    }
}
