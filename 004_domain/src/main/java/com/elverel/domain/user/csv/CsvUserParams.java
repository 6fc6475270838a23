/*
 * Holds one parsed row of a user-import CSV. Each public field carries a CsvColumn annotation
 * giving its column position, whether the cell is trimmed, and the converter that turns the cell
 * text into the field's type. The getters expose those values, and getQualifiedName combines the
 * identity's domain and username.
 */
package com.elverel.domain.user.csv;

import com.elverel.domain.user.IUser;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.csv.annotations.CsvColumn;
import com.elverel.domain.user.dao.IDomainDao;

/**
 * 
 * Defines the CSV columns names (or locations, depending on if there is a header that specifies headers) for Creator,
 * Explorer, Viewer as determined by the license column. 
 */
public class CsvUserParams {

  /**
   * Fixed column order: identity, password, display name, license, admin, publisher, email.
   */
  private static final int CSV_COLUMN_POS_USERNAME_DOMAIN = 0;
  private static final int CSV_COLUMN_POS_PASSWORD = 1;
  private static final int CSV_COLUMN_POS_DISPLAY_NAME = 2;
  private static final int CSV_COLUMN_POS_LICENSE_LEVEL = 3;
  private static final int CSV_COLUMN_POS_ADMIN_LEVEL = 4;
  private static final int CSV_COLUMN_POS_PUBLISHER_LEVEL = 5;
  private static final int CSV_COLUMN_POS_EMAIL = 6;

  @CsvColumn(value = CSV_COLUMN_POS_USERNAME_DOMAIN, trim = true, converter = CsvUserIdentityConverter.class)
  public UserIdentity m_userIdentity;

  /**
   * Password has no trim flag, so surrounding spaces are kept as part of it; only a truly empty
   * cell becomes null.
   */
  @CsvColumn(value = CSV_COLUMN_POS_PASSWORD, converter = CsvEmptyStringConverter.class)
  public String m_password;

  @CsvColumn(value = CSV_COLUMN_POS_DISPLAY_NAME, trim = true, converter = CsvEmptyStringConverter.class)
  public String m_displayName;

  /**
   * License, admin and publisher carry no trim flag because their converters trim the text
   * themselves.
   */
  @CsvColumn(value = CSV_COLUMN_POS_LICENSE_LEVEL, converter = CsvLicenseRoleTypeConverter.class)
  public LicenseLevel m_license;

  @CsvColumn(value = CSV_COLUMN_POS_ADMIN_LEVEL, converter = CsvAdminLevelConverter.class)
  public IUser.AdminLevel m_admin;

  @CsvColumn(value = CSV_COLUMN_POS_PUBLISHER_LEVEL, converter = CsvPublisherConverter.class)
  public IUser.PublisherState m_publisher;
  
  @CsvColumn(value = CSV_COLUMN_POS_EMAIL, trim = true, converter = CsvEmptyStringConverter.class)
  public String m_email;

  public CsvUserParams() {
  }

  /**
   * Null-safe: returns null when no identity has been set.
   */
  public String getUsername() {
    return getUserIdentity() != null ? getUserIdentity().getUserName() : null;
  }

  public String getDomainName() {
    return getUserIdentity() != null ? getUserIdentity().getDomain() : null;
  }
  
  public String getQualifiedName() {
    String domainName = getDomainName();
    
    if (domainName == null || domainName.compareToIgnoreCase(IDomainDao.LOCAL_DOMAIN_NAME) == 0)
      return getUsername();
    else
      return getDomainName() + "\\" + getUsername();
  }

  public String getPassword() {
    return m_password;
  }

  public String getDisplayName() {
    return m_displayName;
  }
  
  public String getEmail() {
    return m_email;
  }

  public LicenseLevel getLicense() {
    return m_license;
  }

  public IUser.AdminLevel getAdmin() {
    return m_admin;
  }

  public IUser.PublisherState getPublisher() {
    return m_publisher;
  }

  public UserIdentity getUserIdentity() {
    return m_userIdentity;
  }

  /**
   * Replaces the identity parsed from column 0, which also changes the username, domain and
   * qualified name returned afterwards.
   */
  public void setUserIdentity(UserIdentity userIdentity) {
    m_userIdentity = userIdentity;
  }

}
