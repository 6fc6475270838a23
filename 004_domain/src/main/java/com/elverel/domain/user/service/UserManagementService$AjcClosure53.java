/*
 * Resumes an intercepted three-argument createOrAddLocalUser call when around advice proceeds,
 * reading the caller, user name and site role from state slots 1 to 3.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure53 extends AroundClosure { public UserManagementService$AjcClosure53(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));

		String userName = ((String) (state[2]));
		SiteRole siteRole = ((SiteRole) (state[3]));
		// Passing three arguments selects this overload; the closure in AjcClosure55 calls the
		// overload that also takes a friendly name.
		return target.createOrAddLocalUser(
				authenticatedUser, userName, siteRole); } }
