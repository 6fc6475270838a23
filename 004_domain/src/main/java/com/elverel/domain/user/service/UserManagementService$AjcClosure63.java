/*
 * Resumes an intercepted call to the static importSystemUserFromActiveDirectoryInternal when
 * around advice proceeds. The static form takes the service as an explicit first argument,
 * followed by the caller, LDAP user, UUID and option set.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.EnumSet;
import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure63 extends AroundClosure { public UserManagementService$AjcClosure63(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		ILdapUser ldapUser = ((ILdapUser) (state[2]));
		UUID uuid = ((UUID) (state[3]));

		// The EnumSet is raw, so its element type is not checked here.
		EnumSet options = ((EnumSet) (state[4]));
		return UserManagementService.importSystemUserFromActiveDirectoryInternal(
				target, authenticatedUser, ldapUser, uuid, options); } }
