/*
 * Resumes an intercepted importInitialUserFromActiveDirectoryInternal call when around advice
 * proceeds, unpacking the caller, LDAP user and UUID from state slots 1 to 3.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure77 extends AroundClosure { public UserManagementService$AjcClosure77(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		ILdapUser ldapUser = ((ILdapUser) (state[2]));
		UUID uuid = ((UUID) (state[3]));
		// The static form receives the service instance explicitly as its first argument, and its
		// result is returned to the advice.
		return UserManagementService.importInitialUserFromActiveDirectoryInternal(
				target, authenticatedUser, ldapUser, uuid); } }
