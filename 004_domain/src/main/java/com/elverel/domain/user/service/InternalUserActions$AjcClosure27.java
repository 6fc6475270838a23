/*
 * Replays tryUpdateUserSiteRole with the tracker, authenticated user, user, role and change reason
 * from state slots 1 to 5. The call's result is returned unchanged.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.entity.User;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure27 extends AroundClosure
{
     public InternalUserActions$AjcClosure27(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        // Here the receiver is read from state slot 0 rather than from the run arguments, so the
        // args parameter of run is not consulted at all.
        InternalUserActions actions = (InternalUserActions)closureState[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[2];

        User user = (User)closureState[3];

        SiteRole siteRole = (SiteRole)closureState[4];

        SiteRoleChangeReason changeReason = (SiteRoleChangeReason)closureState[5];

        JoinPoint joinPoint = (JoinPoint)closureState[6];

        Object result = actions.tryUpdateUserSiteRole(pendingItemsTracker, authenticatedUser, user, siteRole, changeReason); // return its results
		return result;
    }
}
