/*
 * Replays createHiddenSiteUserForSystemAdmin with the authenticated user, site and system user
 * from state slots 1 to 3, and returns the call's result. Unlike most of these closures, it
 * carries no tracker.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.site.ISite;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.entity.SystemUser;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure9 extends AroundClosure
{
     public InternalUserActions$AjcClosure9(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        // The receiver is the only value read from the run arguments. The three state slots must
        // keep the parameter order or the casts below fail.
        InternalUserActions actions = (InternalUserActions)args[0];

        IAuthenticatedUser authenticatedUser = (IAuthenticatedUser)closureState[1];

        ISite site = (ISite)closureState[2];

        SystemUser systemUser = (SystemUser)closureState[3];

        Object result = actions.createHiddenSiteUserForSystemAdmin(authenticatedUser, site, systemUser); // return its results
		return result;
    }
}
