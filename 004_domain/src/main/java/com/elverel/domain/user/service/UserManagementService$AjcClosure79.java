/*
 * Resumes an intercepted addUserToSite call when around advice proceeds, forwarding the caller,
 * the user name and the site role in state[3] to the static method after the target.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure79 extends AroundClosure { public UserManagementService$AjcClosure79(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		String userName = ((String) (state[2]));
		return UserManagementService.addUserToSite(target, authenticatedUser,
				userName, ((SiteRole) (state[3]))); } }
