/*
 * Resumes an intercepted createLocalSystemUser call when around advice proceeds, rebuilding its
 * six arguments from state slots 1 through 6 and returning the service's result to the advice.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure49 extends AroundClosure { public UserManagementService$AjcClosure49(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		String userName = ((String) (state[2]));
		String password = ((String) (state[3]));
		String friendlyName = ((String) (state[4]));
		String email = ((String) (state[5]));
		// The sixth argument is read inline from state[6]; a wrong type in any slot fails here
		// with a ClassCastException.
		return target.createLocalSystemUser(
				authenticatedUser, userName, password, friendlyName, email, ((String) (state[6]))); } }
