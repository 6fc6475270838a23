/*
 * Resumes an intercepted importSystemUserFromActiveDirectory call when around advice proceeds,
 * forwarding the caller and the String in state[2] and returning the service's result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure61 extends AroundClosure { public UserManagementService$AjcClosure61(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		// Any exception the service throws propagates out of run to the advice.
		return target.importSystemUserFromActiveDirectory(
				authenticatedUser, ((String) (state[2]))); } }
