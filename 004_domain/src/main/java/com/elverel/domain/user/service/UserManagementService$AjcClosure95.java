/*
 * Resumes an intercepted deleteSiteUserOfSystemAdmin call when around advice proceeds, passing the
 * target, caller and int user id from state to the static method and returning its result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure95 extends AroundClosure { public UserManagementService$AjcClosure95(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		// A null slot yields 0 here rather than a NullPointerException.
		int userId = Conversions.intValue(state[2]);
		return UserManagementService.deleteSiteUserOfSystemAdmin(
				target, authenticatedUser, userId); } }
