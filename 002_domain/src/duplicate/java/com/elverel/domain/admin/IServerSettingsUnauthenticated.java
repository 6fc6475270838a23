/*
 * Declares the server settings readable before sign-in: default language and locale, guest access,
 * authentication type and feature switches.
 */
package com.elverel.domain.admin;

import com.elverel.domain.user.auth.IAuthenticationType;

public interface IServerSettingsUnauthenticated {
	String getDefaultLanguage();

	String getDefaultLocale();

	boolean getGuestEnabled();

	IAuthenticationType getAuthType();

	boolean getWgEnabled();

    boolean isSiteSamlEnabled();
}
