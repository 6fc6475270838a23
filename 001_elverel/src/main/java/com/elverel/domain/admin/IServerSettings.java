/*
 * Declares read-only access to server-wide settings for an authenticated caller: feature switches,
 * defaults for start page, language and locale, and the sign-in note.
 */
package com.elverel.domain.admin;

public interface IServerSettings {
  boolean isEmbeddedCredentialsEnabled();

  boolean isSchedulingEnabled();

  boolean isSavedPasswordsEnabled();

  boolean isSavedAccessTokensEnabled();
  
  boolean isGuestEnabled();

  String getDefaultStartPage();

  String getDefaultLanguage();

  String getDefaultLocale();

  boolean isScheduledActiveDirectorySyncEnabled();

  boolean isRefreshTokenEnabled();

  boolean isPersonalSandboxEnabled();

  boolean isPersonalSandboxByDefaultEnabledForFutureSites();

  /**
   * The unauthenticated settings view exposes the same sign-in note text and URL plus a separate
   * enabled flag.
   */
  String getSignInNoteText();

  String getSignInNoteUrl();
  
  boolean isRunNowEnabled();
  
  boolean isLinkedTaskSchedulingEnabled();

  boolean isLinkedTaskRunNowEnabled();

  boolean isFlowParametersEnabled();

  boolean isFlowParametersAnyTypeEnabled();
  
}
