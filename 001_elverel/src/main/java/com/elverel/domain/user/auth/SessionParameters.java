/*
 * Carries the remote IP, remote IP chain, localization info and scoped-session attributes used
 * when a session is created. Instances come only from the nested Builder, whose setters return the
 * builder for chaining and whose build() copies the collected values into a new SessionParameters.
 * The class offers getters but no setters.
 */
package com.elverel.domain.user.auth;

import com.elverel.domain.LocalizationInfo;

public final class SessionParameters {
  private String m_remoteIP;
  private RemoteIPChain m_remoteIPChain;
  private LocalizationInfo m_localizationInfo;
  private ScopedSessionAttributes m_scopedSessionAttributes;

  private SessionParameters(String m_remoteIP, LocalizationInfo m_localizationInfo, RemoteIPChain remoteIPChain,
      ScopedSessionAttributes sessionScopedInformation) {
    this.m_remoteIP = m_remoteIP;
    this.m_localizationInfo = m_localizationInfo;
    this.m_remoteIPChain = remoteIPChain;
    this.m_scopedSessionAttributes = sessionScopedInformation;

  }

  public String getRemoteIP() {
    return m_remoteIP;
  }

  public RemoteIPChain getRemoteIPChain() {
    return m_remoteIPChain;
  }

  public LocalizationInfo getLocalizationInfo() {
    return m_localizationInfo;
  }

  public ScopedSessionAttributes getSessionScopesAttributes() {
    return m_scopedSessionAttributes;
  }

  public static Builder builder() {
    return new Builder();
  }

  public final static class Builder {
    private String m_remoteIP;
    private String m_languageCode;
    private String m_localeCode;
    private RemoteIPChain m_remoteIPChain = null;

    private ScopedSessionAttributes m_scopedSessionAttributes;

    private Builder() {

    }

    public Builder withRemoteHostIP(String remoteIP) {
      m_remoteIP = remoteIP;
      return this;
    }

    public Builder withRemoteIPChain(RemoteIPChain remoteIPChain) {
      m_remoteIPChain = remoteIPChain;
      return this;
    }

    public Builder withLanguage(String languageCode) {
      m_languageCode = languageCode;
      return this;
    }

    public Builder withLocale(String localeCode) {
      m_localeCode = localeCode;
      return this;
    }

    /**
     * Copies both codes out of the given info, so a later withLanguage or withLocale call
     * overrides them, and an earlier one is overwritten. A null argument throws
     * NullPointerException.
     */
    public Builder withLocalizationInfo(LocalizationInfo localizationInfo) {
      m_languageCode = localizationInfo.getLanguageCode();
      m_localeCode = localizationInfo.getLocaleCode();
      return this;
    }

    public Builder withScopedSessionInformation(ScopedSessionAttributes scopedSessionAttributes) {
      m_scopedSessionAttributes = scopedSessionAttributes;
      return this;
    }

    public SessionParameters build() {
      // A LocalizationInfo is always built, even when neither code was set, so getLocalizationInfo
      // is never null on a built instance.
      LocalizationInfo info = new LocalizationInfo(m_languageCode, m_localeCode);

      return new SessionParameters(m_remoteIP, info, m_remoteIPChain, m_scopedSessionAttributes);
    }
  }
}
