package com.elverel.domain.user;

/**
 * A user domain: the local one, an Active Directory domain or an external identity source.
 */
public interface IDomain {

  /**
   * The family of a domain; the string identifier is what the domains table stores.
   */
  enum Family {
    LOCAL("local"),
    ACTIVE_DIRECTORY("activedirectory"),
    EXTERNAL("external");

    private final String m_strIdentifier;

    Family(String strIdentifier) {
      m_strIdentifier = strIdentifier;
    }

    public String getStrIdentifier() {
      return m_strIdentifier;
    }

    /**
     * The family with the given identifier, ignoring case, or null for none.
     */
    public static Family fromString(String strIdentifier) {
      for (Family family : values()) {
        if (family.m_strIdentifier.equalsIgnoreCase(strIdentifier)) {
          return family;
        }
      }
      return null;
    }
  }

  int getId();

  String getName();

  String getShortName();

  Family getFamily();

  Object getStructuralObject();

  boolean isActiveDirectory();
}
