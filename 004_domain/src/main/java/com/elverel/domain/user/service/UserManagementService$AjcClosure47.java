/*
 * Resumes an intercepted call to updateServerUserSiteMembership. The AspectJ runtime keeps the
 * original arguments in the closure state and calls run when around advice proceeds, and run casts
 * them back and invokes the service.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import java.util.Map;
import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure47 extends AroundClosure { public UserManagementService$AjcClosure47(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		// The target comes from args[0], not from state[0], so the instance handed to proceed is
		// the one that gets invoked.
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		SystemUserId systemUserId = ((SystemUserId) (state[2]));
		Map siteMemberships = ((Map) (state[3]));
		return target.updateServerUserSiteMembership(
				authenticatedUser, systemUserId, siteMemberships, ((Set) (state[4]))); } }
