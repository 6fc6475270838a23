/*
 * Resumes an intercepted ensureExplicitMemberOfDefaultSite call when around advice proceeds,
 * passing the target and the caller from state[1].
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure81 extends AroundClosure { public UserManagementService$AjcClosure81(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService.ensureExplicitMemberOfDefaultSite(
				((UserManagementService) (args[0])), ((IAuthenticatedUser) (state[1])));
		// There is nothing to return, so run yields null.
		return null; } }
