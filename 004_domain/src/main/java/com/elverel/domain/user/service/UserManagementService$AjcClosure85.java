/*
 * Resumes an intercepted updateSystemUserAdminStatus call when around advice proceeds, forwarding
 * the caller, the system user id and a boolean from state to the static method.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure85 extends AroundClosure { public UserManagementService$AjcClosure85(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		SystemUserId systemUserId = ((SystemUserId) (state[2]));
		// Conversions.booleanValue unboxes state[3], and a null slot becomes false.
		return UserManagementService.updateSystemUserAdminStatus(
				target, authenticatedUser, systemUserId, Conversions.booleanValue(state[3])); } }
