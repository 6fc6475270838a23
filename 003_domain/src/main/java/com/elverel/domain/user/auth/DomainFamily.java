package com.elverel.domain.user.auth;

import java.util.HashMap;
import java.util.Map;

public enum DomainFamily {
  LOCAL("local"),
  ACTIVEDIRECTORY("activedirectory"),
  EXTERNAL("external");

  /**
   * Lower-case text form, used as the lookup key in fromString.
   */
  private final String m_displayName;

  /** Map of {@link #m_displayName display names} to enums. */
  private static final Map<String, DomainFamily> STRING_TO_ENUM = new HashMap<String, DomainFamily>();

  static {
    // Runs once when the enum loads. Display names must stay unique, or a later constant
    // overwrites an earlier one.
    for (final DomainFamily domain : values()) {
      STRING_TO_ENUM.put(domain.m_displayName, domain);
    }
  }

  private DomainFamily(final String displayName) {
    m_displayName = displayName;
  }

  public String getDisplayName() {
    return m_displayName;
  }

  /**
   * @param displayName The display name to match a member of this enumeration
   *
   * @return The DomainFamily type, or null if no member has that display name
   */
  public static DomainFamily fromString(final String displayName) {
    // The match is exact and case-sensitive: "local" gives LOCAL, "LOCAL" gives null. A null
    // argument also returns null.
    return STRING_TO_ENUM.get(displayName);
  }

}
