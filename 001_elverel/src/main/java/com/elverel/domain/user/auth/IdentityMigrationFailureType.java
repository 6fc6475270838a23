/*
 * Enumerates five kinds of identity migration failure.
 */
package com.elverel.domain.user.auth;

public enum IdentityMigrationFailureType {
  NON_EXISTENT, AMBIGUOUS, DUPLICATE, NON_LOCAL_DOMAIN, UNKNOWN;
}
