/*
 * Declares a Serializable record of one system user's failed identity migration: failure type,
 * error message, a possible duplicate user, the identity data records and a settable discard flag.
 */
package com.elverel.domain.user.auth;

import com.elverel.domain.user.ISystemUser;

import java.io.Serializable;
import java.util.List;

public interface ISystemUserIdentityMigrationConflict extends Serializable {

  Integer getId();

  ISystemUser getISystemUser();

  IdentityMigrationFailureType getFailureType();

  Boolean getDiscardIdentity();

  void setDiscardIdentity(Boolean discardIdentity);

  String getErrorMessage();

  ISystemUser getDuplicateISystemUser();

  List<ISystemUserIdentityMigrationConflictIdentityData> getIIdentityDataRecords();
}
