/*
 * Resumes an intercepted four-argument createOrAddLocalUser call when around advice proceeds,
 * passing the friendly name from state[3] between the user name and the site role.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure55 extends AroundClosure { public UserManagementService$AjcClosure55(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));

		String userName = ((String) (state[2]));

		String friendlyName = ((String) (state[3]));
		SiteRole siteRole = ((SiteRole) (state[4]));
		// Slot order must match the overload's parameter order, because each cast checks only the
		// type and two of the values are Strings.
		return target.createOrAddLocalUser(
				authenticatedUser, userName, friendlyName, siteRole); } }
