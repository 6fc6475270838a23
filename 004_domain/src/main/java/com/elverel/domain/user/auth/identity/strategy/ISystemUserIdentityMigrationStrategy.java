package com.elverel.domain.user.auth.identity.strategy;

import com.elverel.domain.user.auth.identity.exception.UserIdentityMigrationException;
import com.elverel.domain.user.entity.SystemUser;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * ISystemUserIdentityMigrationStrategy defines the set of operations that need to be overriden by migration
 * strategies which should choose how identities are created for legacy system user entries.
 */
public interface ISystemUserIdentityMigrationStrategy {

  /**
   * Returns the identity UUID for a legacy system user, creating one when none exists. Failures to
   * resolve an identity are thrown as UserIdentityMigrationException or a narrower type.
   */
  @Nonnull
  UUID createIdentityFor(@Nonnull SystemUser systemUser) throws UserIdentityMigrationException;
}
