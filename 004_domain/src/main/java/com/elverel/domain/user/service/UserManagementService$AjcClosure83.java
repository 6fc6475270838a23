/*
 * Resumes an intercepted ensureSystemAdminsHaveSiteMembership call when around advice proceeds,
 * passing the target and the caller from state[1].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure83 extends AroundClosure { public UserManagementService$AjcClosure83(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService.ensureSystemAdminsHaveSiteMembership(
				((UserManagementService) (args[0])), ((IAuthenticatedUser) (state[1])));
		// The call has no result, so null goes back to the advice.
		return null; } }
