/*
 * Resumes an intercepted updateUserLocale call when around advice proceeds, passing the target,
 * caller, system user id and locale String from state to the static method.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure97 extends AroundClosure { public UserManagementService$AjcClosure97(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService
				.updateUserLocale(((UserManagementService) (args[0])),
						((IAuthenticatedUser) (state[1])),
						((SystemUserId) (state[2])), ((String) (state[3])));
		// The update has no result, so run returns null.
		return null; } }
