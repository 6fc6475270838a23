/*
 * Resumes an intercepted createLocalUser call when around advice proceeds, taking nine arguments
 * from state slots 1 to 9 in the same order as the method's parameters.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure51 extends AroundClosure { public UserManagementService$AjcClosure51(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		String userName = ((String) (state[2]));
		String password = ((String) (state[3]));
		String friendlyName = ((String) (state[4]));
		String email = ((String) (state[5]));
		String domain = ((String) (state[6]));
		SiteRole siteRole = ((SiteRole) (state[7]));

		// The two Boolean slots are cast, not unboxed, so a null in state reaches createLocalUser
		// as null rather than false.
		Boolean firstFlag = ((Boolean) (state[8]));

		Boolean secondFlag = ((Boolean) (state[9]));
		return target.createLocalUser(authenticatedUser,
				userName, password, friendlyName, email, domain, siteRole, firstFlag, secondFlag); } }
