/*
 * Replays setSystemUserImage with the system user, image bytes and a UserImage from state slots 1
 * to 3. The receiver comes from the run arguments at index 0, and null is returned since the
 * method has no result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.UserImage;

import org.aspectj.runtime.internal.AroundClosure;

public class InternalUserActions$AjcClosure49 extends AroundClosure
{
     public InternalUserActions$AjcClosure49(Object[] args) 
     {
	 super(args);
     }

    public Object run(Object[] args) 
    {
	Object[] closureState = (Object[])this.state;

        InternalUserActions actions = (InternalUserActions)args[0];

        SystemUser systemUser = (SystemUser)closureState[1];

        byte[] imageData = (byte[])closureState[2];

        UserImage userImage = (UserImage)closureState[3];

        actions.setSystemUserImage(systemUser, imageData, userImage);
		return null;
    }
}
