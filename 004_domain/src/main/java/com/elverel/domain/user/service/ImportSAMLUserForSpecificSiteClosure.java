/*
 * Wraps a pending importSAMLUserForSpecificSite call so that the transaction aspect's around
 * advice can run importSAMLUserForSpecificSiteBody once it proceeds.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.service.impl.UserActionParams;

import java.util.EnumSet;

import org.aspectj.runtime.internal.AroundClosure;

public class ImportSAMLUserForSpecificSiteClosure extends AroundClosure
{
	public ImportSAMLUserForSpecificSiteClosure(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		// State slots 1 to 4 hold tracker, authUser, params and results, in the order
		// importSAMLUserForSpecificSite builds them. The instance is read from run's own argument
		// array.
		Object[] state = getState();
		return ImportSiteUserLogic.importSAMLUserForSpecificSiteBody((ImportSiteUserLogic) args[0],
					(IPendingItemsTracker) state[1],
					(IAuthenticatedUser) state[2],
					(UserActionParams) state[3],
					(EnumSet) state[4]);
	}
}
