/*
 * Resumes an intercepted deleteUser call when around advice proceeds, returning the static
 * method's result for the caller and the int user id held in state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure93 extends AroundClosure { public UserManagementService$AjcClosure93(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		// The id is unboxed through Conversions.intValue, so a null slot turns into id 0.
		int userId = Conversions.intValue(state[2]);
		return UserManagementService.deleteUser(target, authenticatedUser, userId); } }
