/*
 * Resumes an intercepted local-group creation. When around advice proceeds, run unpacks the
 * caller, group name, site role and license mode from state and passes them, with the target, to
 * the static createLocalGroup_aroundBody4.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure5 extends AroundClosure { public UserManagementService$AjcClosure5(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		String groupName = ((String) (state[2]));
		SiteRole siteRole = ((SiteRole) (state[3]));
		// The static body takes the service instance as its first parameter in place of this.
		return UserManagementService.createLocalGroup_aroundBody4(target, authenticatedUser,
				groupName, siteRole, ((GrantLicenseMode) (state[4]))); } }
