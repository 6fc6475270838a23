/*
 * Resumes an intercepted updateUserAdminStatus call when around advice proceeds, passing the
 * caller, an int user id and a boolean unpacked from state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure87 extends AroundClosure { public UserManagementService$AjcClosure87(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		// Conversions.intValue unboxes the slot; null gives 0, and a value that is not a Number
		// fails with a ClassCastException.
		int userId = Conversions.intValue(state[2]);
		return UserManagementService.updateUserAdminStatus(target,
				authenticatedUser, userId, Conversions.booleanValue(state[3])); } }
