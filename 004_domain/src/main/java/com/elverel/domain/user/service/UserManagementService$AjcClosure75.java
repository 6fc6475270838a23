/*
 * Resumes an intercepted importInitialUserFromActiveDirectory call when around advice proceeds,
 * forwarding the caller and the String in state[2] to the static method, with the target first.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure75 extends AroundClosure { public UserManagementService$AjcClosure75(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		return UserManagementService.importInitialUserFromActiveDirectory(
				target, authenticatedUser, ((String) (state[2]))); } }
