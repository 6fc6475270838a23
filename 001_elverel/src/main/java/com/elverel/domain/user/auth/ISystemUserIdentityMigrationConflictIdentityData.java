/*
 * Declares the Serializable identity fields of a migration conflict: display name, domain FQDN and
 * three account-name forms.
 */
package com.elverel.domain.user.auth;

import java.io.Serializable;

public interface ISystemUserIdentityMigrationConflictIdentityData extends Serializable {

  Integer getId();

  String getDisplayName();

  String getDomainFqdn();

  String getSAMAccountName();

  String getUserPrincipalName();

  String getDistinguishedName();
}
