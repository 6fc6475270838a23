/*
 * Declares the server settings that IAdminService.getServerSettingsUnauthenticated returns without
 * a signed-in user: language and locale defaults, authentication type, SAML and sign-in note
 * options, and display switches.
 */
package com.elverel.domain.admin;

import com.elverel.domain.user.auth.IAuthenticationType;

public interface IServerSettingsUnauthenticated {

  String getDefaultLanguage();

  String getDefaultLocale();

  /**
   * Guest access is read here through a get-prefixed getter, whereas IServerSettings uses
   * isGuestEnabled.
   */
  boolean getGuestEnabled();

  IAuthenticationType getAuthType();

  boolean isSiteSamlEnabled();

  boolean hideAdminVizStatsForLoadTimes();

  boolean isConnectedClientsVisible();

  boolean isTableauIdSupported();

  boolean isEmbeddedVizForSiteSamlSupported();

  String getSamlServiceEntityId();

  boolean hideAdminVizPerformanceOfViews();

  boolean isBridgeEnabled();

  boolean desktopSamlDisabled();

  String getSignInNoteText();

  String getSignInNoteUrl();

  boolean isSignInNoteEnabled();

  boolean isEnableDeepLinking();

}
