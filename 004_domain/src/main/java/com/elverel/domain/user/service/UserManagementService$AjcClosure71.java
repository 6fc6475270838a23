/*
 * Resumes an intercepted importExternalUserWithDetails call when around advice proceeds,
 * forwarding the caller, user name, site role, friendly name, email and a final String from state
 * slots 1 to 6.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure71 extends AroundClosure { public UserManagementService$AjcClosure71(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		String userName = ((String) (state[2]));
		SiteRole siteRole = ((SiteRole) (state[3]));
		String friendlyName = ((String) (state[4]));
		String email = ((String) (state[5]));
		// state[6] is read inline and cast to String, just as slots 4 and 5 are.
		return UserManagementService.importExternalUserWithDetails(target,
				authenticatedUser, userName, siteRole, friendlyName, email, ((String) (state[6]))); } }
