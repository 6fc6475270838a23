/*
 * Resumes an intercepted importUserFromActiveDirectory call when around advice proceeds, passing
 * the target explicitly to the static method along with the caller, user name, site role and a
 * Boolean from state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure65 extends AroundClosure { public UserManagementService$AjcClosure65(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		String userName = ((String) (state[2]));
		SiteRole siteRole = ((SiteRole) (state[3]));

		// The value is cast rather than unboxed, so a null in state[4] stays null.
		Boolean flag = ((Boolean) (state[4]));
		return UserManagementService.importUserFromActiveDirectory(
				target, authenticatedUser, userName, siteRole, flag); } }
