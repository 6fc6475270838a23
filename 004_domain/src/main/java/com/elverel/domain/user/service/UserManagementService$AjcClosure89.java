/*
 * Resumes an intercepted deleteSystemUser call when around advice proceeds, passing the target,
 * the caller in state[1] and the system user id in state[2], and returning the static method's
 * result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure89 extends AroundClosure { public UserManagementService$AjcClosure89(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		return UserManagementService.deleteSystemUser(target, authenticatedUser,
				((SystemUserId) (state[2]))); } }
