/*
 * Resumes an intercepted createInitialLocalUser call when around advice proceeds, unpacking the
 * caller, user name, password, friendly name and a fifth String from state slots 1 to 5.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure57 extends AroundClosure { public UserManagementService$AjcClosure57(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		String userName = ((String) (state[2]));
		String password = ((String) (state[3]));
		String friendlyName = ((String) (state[4]));
		// With four String slots in a row, a shifted index would pass every cast yet send the
		// values to the wrong parameters.
		return target.createInitialLocalUser(
				authenticatedUser, userName, password, friendlyName, ((String) (state[5]))); } }
