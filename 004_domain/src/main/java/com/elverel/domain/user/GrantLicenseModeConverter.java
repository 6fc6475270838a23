/*
 * Maps the GrantLicenseMode enum to and from its database string for JPA. Both directions use one
 * immutable two-way map built at class load, so they always agree. Reading a null column yields
 * null, while an unrecognised string throws.
 */
package com.elverel.domain.user;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter
public class GrantLicenseModeConverter implements AttributeConverter<GrantLicenseMode, String> {

  private static BiMap<String, GrantLicenseMode> s_dbDataToGrantLicenseMode;
  private static BiMap<GrantLicenseMode, String> s_grantLicenseModeToDbData;
  private static final String GRANT_LICENSE_MODE_ON_LOGIN_DB_DATA = "ON_LOGIN";
  private static final String GRANT_LICENSE_MODE_ON_SYNC_DB_DATA = "ON_SYNC";

  static {
    ImmutableBiMap.Builder<String, GrantLicenseMode> dbDataToGrantLicenseMode = ImmutableBiMap.builder();

    dbDataToGrantLicenseMode.put(GRANT_LICENSE_MODE_ON_LOGIN_DB_DATA, GrantLicenseMode.ON_LOGIN);
    dbDataToGrantLicenseMode.put(GRANT_LICENSE_MODE_ON_SYNC_DB_DATA, GrantLicenseMode.ON_SYNC);

    s_dbDataToGrantLicenseMode = dbDataToGrantLicenseMode.build();

    // The inverse view shares the same entries, so one builder entry covers both directions. The
    // builder rejects duplicate keys or values at build time.
    s_grantLicenseModeToDbData = s_dbDataToGrantLicenseMode.inverse();
  }

  @Override
  public String convertToDatabaseColumn(GrantLicenseMode attribute) {
    // A null attribute, or a mode with no entry, gives null here.
    return s_grantLicenseModeToDbData.get(attribute);
  }

  @Override
  public GrantLicenseMode convertToEntityAttribute(String dbData) {
    if (dbData == null) {
      return null;
    }

    GrantLicenseMode grantLicenseMode = s_dbDataToGrantLicenseMode.get(dbData);
    if (grantLicenseMode == null) {
      throw new IllegalArgumentException("Invalid GrantLicenseMode " + dbData);
    }

    return grantLicenseMode;
  }

}
