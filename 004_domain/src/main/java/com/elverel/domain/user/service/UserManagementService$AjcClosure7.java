/*
 * Resumes an intercepted user update when around advice proceeds, unpacking nine arguments from
 * state slots 1 to 9 and passing them, after the target, to the static updateUser_aroundBody6.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.SiteUserAuthSetting;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure7 extends AroundClosure { public UserManagementService$AjcClosure7(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		// The user name, friendly name, email and locale are all Strings, so only the slot index
		// keeps them apart; the casts would not catch a mismatch.
		String userName = ((String) (state[2]));
		SystemUserId systemUserId = ((SystemUserId) (state[3]));
		String friendlyName = ((String) (state[4]));
		String email = ((String) (state[5]));

		// The value is cast, not unboxed, so a null here reaches the update as null.
		Boolean flag = ((Boolean) (state[6]));
		SiteRole siteRole = ((SiteRole) (state[7]));
		String locale = ((String) (state[8]));
		return UserManagementService.updateUser_aroundBody6(target, authenticatedUser, userName,
				systemUserId, friendlyName, email, flag, siteRole, locale,
				((SiteUserAuthSetting) (state[9]))); } }
