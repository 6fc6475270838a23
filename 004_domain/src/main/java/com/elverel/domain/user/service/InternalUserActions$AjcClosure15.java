/*
 * Replays the addUserToSite overload that takes no site. The tracker, authenticated user, system
 * user, role, one auth setting and a settings set are read from state slots 1 to 6 and passed
 * through unchanged. The call's result is returned.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.entity.SystemUser;

import java.util.EnumSet;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure15 extends AroundClosure
{
     public InternalUserActions$AjcClosure15(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        // The receiver comes from index 0 of the run arguments. Compared with the site-taking
        // overload, the state has one slot fewer, so each later argument sits one index lower.
        InternalUserActions actions = (InternalUserActions)args[0];

        IPendingItemsTracker pendingItemsTracker = (IPendingItemsTracker)closureState[1];

        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[2];

        SystemUser systemUser = (SystemUser)closureState[3];

        SiteRole siteRole = (SiteRole)closureState[4];

        SiteUserAuthSetting authSetting = (SiteUserAuthSetting)closureState[5];
        EnumSet<SiteUserAuthSetting> authSettings =
                (EnumSet)closureState[6];

        Object result = actions.addUserToSite(pendingItemsTracker, authenticatedUser, systemUser, siteRole, authSetting, (EnumSet) authSettings); // return its results
		return result;
    }
}
