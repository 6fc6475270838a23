/*
 * Replays createSiteUserNoLicenseRequiredNoIndex with the site, system user and role from state
 * slots 1 to 3. No tracker is carried, and the call's result is returned unchanged.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.site.ISite;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.entity.SystemUser;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure3 extends AroundClosure
{
     public InternalUserActions$AjcClosure3(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        // The receiver is taken from index 0 of the run arguments, and state slot 0 is not read.
        InternalUserActions actions = (InternalUserActions)args[0];

        ISite site = (ISite)closureState[1];

        SystemUser systemUser = (SystemUser)closureState[2];

        SiteRole siteRole = (SiteRole)closureState[3];

        Object result = actions.createSiteUserNoLicenseRequiredNoIndex(site, systemUser, siteRole); // return its results
		return result;
    }
}
