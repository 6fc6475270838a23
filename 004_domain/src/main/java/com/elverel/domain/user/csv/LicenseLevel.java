package com.elverel.domain.user.csv;

/**
 * CsvLicenseRoleTypeConverter maps CSV "creator" to AUTHOR and "explorer" to INTERACTOR.
 */
public enum LicenseLevel {
  UNLICENSED,
  INTERACTOR,
  AUTHOR,
  BASIC //"viewer" in csv files
}
