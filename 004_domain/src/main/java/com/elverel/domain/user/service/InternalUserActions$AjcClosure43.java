/*
 * Replays updateSystemUserImage with the system user and image bytes from state slots 1 and 2. The
 * receiver comes from the run arguments at index 0, and null is returned since the method has no
 * result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.entity.SystemUser;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure43 extends AroundClosure
{
     public InternalUserActions$AjcClosure43(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        SystemUser systemUser = (SystemUser)closureState[1];

        byte[] imageData = (byte[])closureState[2];

        actions.updateSystemUserImage(systemUser, imageData);
		return null;
    }
}
