/*
 * Resumes an intercepted updateUserLocalTimeZoneData call when around advice proceeds, unpacking
 * an Integer, a String and a boolean from state slots 2 to 4.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserManagementService$AjcClosure99 extends AroundClosure { public UserManagementService$AjcClosure99(Object[] args) { super(args); }

	@Override
	public Object run(Object[] args) {
		Object[] state = ((Object[]) (super.state));
		// state[2] is cast to Integer, so null stays null, while state[4] goes through
		// Conversions.booleanValue, where null becomes false.
		UserManagementService.updateUserLocalTimeZoneData(
				((UserManagementService) (args[0])),
				((IAuthenticatedUser) (state[1])),
				((Integer) (state[2])), ((String) (state[3])),
				Conversions.booleanValue(state[4]));
		// The update returns nothing, so run yields null.
		return null; } }
