/*
 * Wraps a pending onExistingUser call so that the transaction aspect's around advice can run
 * onExistingUserBody once it proceeds.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.service.impl.UserActionParams;

import java.util.EnumSet;

import org.aspectj.runtime.internal.AroundClosure;

public class OnExistingUserClosure extends AroundClosure
{
	public OnExistingUserClosure(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		// State slots 1 to 5 hold tracker, authUser, params, the site User and results, matching
		// the six-slot array built by onExistingUser.
		Object[] state = getState();
		return ImportSiteUserLogic.onExistingUserBody((ImportSiteUserLogic) args[0],
				  (IPendingItemsTracker) state[1],
				  (IAuthenticatedUser) state[2],
				  (UserActionParams) state[3],
				  (User) state[4],
				  (EnumSet) state[5]);
	}
}
