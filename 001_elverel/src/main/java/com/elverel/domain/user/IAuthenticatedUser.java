/*
 * Read-only view of a signed-in user with site, session and role facts. Implementations supply the
 * accessors, while the default methods derive the system user id from getUser() and report that no
 * visibility restriction applies.
 */
package com.elverel.domain.user;

import com.elverel.domain.user.auth.ISession;

import javax.annotation.CheckForNull;

public interface IAuthenticatedUser
{
	public String getName();
	public String getEmail();
	public int getUserId();
	public int getSiteId();
	public String getSiteName();
	public String getSiteUrlNamespace();
	public String getSiteLuid();
	public String getSessionId();
	public String getSessionToken();

	@CheckForNull
	public ISession getSession();
	public IUser getUser();
	public boolean isGuest();
	public boolean isTrustedSession();
	public boolean isSystemAdmin();
	public boolean isSiteAdmin();
	public boolean isServiceProcessUser();
	public String   getQualifiedName();

	/**
	 * Chains getUser().getSystemUser(), so both must be non-null.
	 */
	public default SystemUserId getSystemUserId() { return getUser().getSystemUser().getSystemUserId(); }
	/** No per-user visibility list is kept: site visibility is checked by the services. */
	public default boolean hasLimitedUserVisibility() { return false; }
	public default java.util.List<Integer> getVisibleUserIds() { return null; }
}
