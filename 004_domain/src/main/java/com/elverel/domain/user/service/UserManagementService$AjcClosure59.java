/*
 * Resumes an intercepted createInitialExternalUser call when around advice proceeds, passing the
 * caller from state[1] and the external user from state[2] to the target from args[0].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IExternalUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure59 extends AroundClosure { public UserManagementService$AjcClosure59(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		return target.createInitialExternalUser(
				authenticatedUser, ((IExternalUser) (state[2]))); } }
