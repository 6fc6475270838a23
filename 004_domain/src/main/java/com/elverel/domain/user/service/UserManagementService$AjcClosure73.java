/*
 * Resumes an intercepted addSiteForIndexing call when around advice proceeds, passing the target,
 * a pending-items tracker and an int unpacked from state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure73 extends AroundClosure { public UserManagementService$AjcClosure73(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		// Conversions.intValue unboxes the boxed int in state[2]; a null slot yields 0 rather than
		// an exception.
		UserManagementService.addSiteForIndexing(((UserManagementService) (args[0])),
				((IPendingItemsTracker) (state[1])),
				Conversions.intValue(state[2]));
		// The target method returns nothing, so run answers null to satisfy the Object return type
		// of AroundClosure.
		return null; } }
