/*
 * Resumes an intercepted call to the static importUserFromActiveDirectoryInternal when around
 * advice proceeds, unpacking six arguments from state slots 1 to 6 and putting the target from
 * args[0] in front of them.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;

import java.util.EnumSet;
import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;

public class UserManagementService$AjcClosure67 extends AroundClosure { public UserManagementService$AjcClosure67(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		UserManagementService target = ((UserManagementService) (args[0]));
		IAuthenticatedUser authenticatedUser = ((IAuthenticatedUser) (state[1]));
		ILdapUser ldapUser = ((ILdapUser) (state[2]));
		UUID uuid = ((UUID) (state[3]));
		SiteRole siteRole = ((SiteRole) (state[4]));

		// A null Boolean passes through unchanged because it is cast, not converted.
		Boolean flag = ((Boolean) (state[5]));

		// The EnumSet is raw, so its element types are not checked at this point.
		EnumSet options = ((EnumSet) (state[6]));
		return UserManagementService.importUserFromActiveDirectoryInternal(
				target, authenticatedUser, ldapUser, uuid, siteRole, flag, options); } }
