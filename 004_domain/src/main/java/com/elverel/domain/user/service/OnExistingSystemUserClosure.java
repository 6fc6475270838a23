/*
 * Wraps a pending onExistingSystemUser call so that the transaction aspect's around advice can run
 * onExistingSystemUserBody once it proceeds.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.service.impl.UserActionParams;

import java.util.EnumSet;

import org.aspectj.runtime.internal.AroundClosure;

public class OnExistingSystemUserClosure extends AroundClosure
{
	public OnExistingSystemUserClosure(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		// State slots 1 to 5 hold tracker, authUser, params, the found SystemUser and results,
		// matching the six-slot array built by onExistingSystemUser.
		Object[] state = getState();
		return ImportSiteUserLogic.onExistingSystemUserBody((ImportSiteUserLogic) args[0],
				(IPendingItemsTracker) state[1],
				(IAuthenticatedUser) state[2],
				(UserActionParams) state[3],
				(SystemUser) state[4],
				(EnumSet) state[5]);
	}
}
