/*
 * Pairs a system user with the scoped session attributes attached to it.
 */
package com.elverel.domain.user;

import com.elverel.domain.user.auth.ScopedSessionAttributes;

public interface ISystemUserWithAttributes
{
	ISystemUser getSystemUser();

	ScopedSessionAttributes getScopedSessionAttributes();
}
