/*
 * Replays the no-argument refreshLicensingRoleCount on the receiver taken from the run arguments.
 * No state slot is read, and run returns null.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure45 extends AroundClosure
{
     public InternalUserActions$AjcClosure45(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        actions.refreshLicensingRoleCount();
		return null;
    }
}
