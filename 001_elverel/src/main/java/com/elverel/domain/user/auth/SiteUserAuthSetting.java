/*
 * Lists the site authentication settings, each with a stored string form and an isInternal flag
 * that is true for DEFAULT and TABID_WITH_MFA. A static map from string form to constant backs the
 * conversion from strings, and both conversion methods pass null through as null.
 */
package com.elverel.domain.user.auth;

import com.google.common.collect.ImmutableMap;

public enum SiteUserAuthSetting {
  DEFAULT("DEFAULT", true /* isInternal */),
  SAML("SAML", false /* isInternal */),
  OIDC("OIDC", false /* isInternal */),
  TABID_WITH_MFA("TABID_WITH_MFA", true /* isInternal */);

  private final String m_stringValue;
  private final boolean m_isInternal;

  SiteUserAuthSetting(String stringValue, boolean isInternal) {
    m_stringValue = stringValue;
    m_isInternal = isInternal;
  }

  public boolean isInternal() {
    return m_isInternal;
  }

  private static final ImmutableMap<String, SiteUserAuthSetting> STRING_MAPPING;
  static {
    // ImmutableMap.Builder.build throws on a duplicate key, so two constants sharing a string form
    // would fail class initialization.
    final ImmutableMap.Builder<String, SiteUserAuthSetting> builder = ImmutableMap.builder();
    for (SiteUserAuthSetting siteUserAuthSetting : SiteUserAuthSetting.values()) {
      builder.put(siteUserAuthSetting.m_stringValue, siteUserAuthSetting);
    }
    STRING_MAPPING = builder.build();
  }

  public static String getSiteUserAuthSettingString(SiteUserAuthSetting siteUserAuthSetting) {
    if (siteUserAuthSetting == null) {
      return null;
    }

    return siteUserAuthSetting.m_stringValue;
  }

  public static SiteUserAuthSetting getSiteUserAuthSetting(String userAuthSettingString) {
    if (userAuthSettingString == null) {
      return null;
    }

    // The lookup is exact and case-sensitive: "SAML" resolves, while "saml" throws.
    final SiteUserAuthSetting siteUserAuthSetting = STRING_MAPPING.get(userAuthSettingString);

    if (siteUserAuthSetting == null) {
      throw new IllegalArgumentException("Unknown authentication settings: \"" + userAuthSettingString + "\"");
    }

    return siteUserAuthSetting;
  }
}
