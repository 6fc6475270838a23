/*
 * Resumes an intercepted importExternalUser call when around advice proceeds. Run unpacks the
 * caller, user name, site role and auth setting from state and hands them, after the target, to
 * the static method.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.auth.SiteUserAuthSetting;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure69 extends AroundClosure { public UserManagementService$AjcClosure69(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		String userName = ((String) (state[2]));
		SiteRole siteRole = ((SiteRole) (state[3]));

		SiteUserAuthSetting authSetting = ((SiteUserAuthSetting) (state[4]));
		// The service's return value goes back unchanged to the advice that called proceed.
		return UserManagementService.importExternalUser(target,
				authenticatedUser, userName, siteRole, authSetting); } }
