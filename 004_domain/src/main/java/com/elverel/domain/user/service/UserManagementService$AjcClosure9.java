/*
 * Resumes an intercepted friendly-name update when around advice proceeds, passing the target,
 * caller, system user id and new name from state to the static updateUserFriendlyName_aroundBody8.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure9 extends AroundClosure { public UserManagementService$AjcClosure9(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService
				.updateUserFriendlyName_aroundBody8(((UserManagementService) (args[0])),
						((IAuthenticatedUser) (state[1])),
						((SystemUserId) (state[2])), ((String) (state[3])));
		// The update returns nothing, so run answers null.
		return null; } }
