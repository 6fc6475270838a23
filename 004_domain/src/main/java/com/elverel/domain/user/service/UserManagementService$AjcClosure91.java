/*
 * Resumes an intercepted deleteUserForDeleteSite call when around advice proceeds, passing the
 * target, the caller and an int unpacked from state[2].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure91 extends AroundClosure { public UserManagementService$AjcClosure91(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService
				.deleteUserForDeleteSite(((UserManagementService) (args[0])),
						((IAuthenticatedUser) (state[1])),
						Conversions.intValue(state[2]));
		// There is no result to forward, so null is returned.
		return null; } }
