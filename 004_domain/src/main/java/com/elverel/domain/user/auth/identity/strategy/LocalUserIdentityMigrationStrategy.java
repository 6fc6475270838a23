/*
 * Gives a system user of the local domain an identity by username. It rejects users whose domain
 * name is not the LOCAL domain family's display name, compared ignoring case. Then, acting as the
 * service-process user, it looks up an identity by username in the store named "default" and
 * returns it, or registers a new one when none exists.
 */
package com.elverel.domain.user.auth.identity.strategy;

import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.user.CredentialIdentifierType;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auth.DomainFamily;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.auth.identity.exception.LocalUserFromNonLocalDomainException;
import com.elverel.domain.user.auth.identity.exception.UserIdentityMigrationException;
import com.elverel.domain.user.entity.SystemUser;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migration strategy for system users which belong to the local domain.
 */
public class LocalUserIdentityMigrationStrategy
    implements ISystemUserIdentityMigrationStrategy {

  private final static Logger LOGGER = LoggerFactory.getLogger(LocalUserIdentityMigrationStrategy.class);

  private final IUserIdentityService m_userIdentityService;
  private final IAuthorizationService m_authorizationService;

  public LocalUserIdentityMigrationStrategy(
      final IUserIdentityService userIdentityService,
      final IAuthorizationService authorizationService
  ) {
    m_userIdentityService = userIdentityService;
    m_authorizationService = authorizationService;
  }

  @Override
  public UUID createIdentityFor(SystemUser systemUser) throws UserIdentityMigrationException {
    final String username = systemUser.getName();
    final String domain   = systemUser.getDomain().getName();
    // The domain check comes before any service call, so a user from another domain ends in
    // LocalUserFromNonLocalDomainException without touching the identity service.
    if (!DomainFamily.LOCAL.getDisplayName().equalsIgnoreCase(domain)) {
      LOGGER.error("The system user {} belongs to non-local domain {}.", username, domain);
      throw new LocalUserFromNonLocalDomainException(systemUser);
    }

    LOGGER.info("Fetching existing identity for {}.", username);
    final IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
    // Unlike the external strategy, the store is fixed as "default" rather than taken from the
    // user's domain, and no store is registered first.
    final UUID existingIdentity = m_userIdentityService.findUserIdentityByCredentialIdentifier(
        serviceProcessUser,
        "default",
        CredentialIdentifierType.USERNAME,
        username
    );

    // A found identity is returned as it is. A new one gets the username, an empty string, and the
    // auth user id wrapped as an Optional that is empty when getAuthUserId returns null.
    if (existingIdentity == null) {
      LOGGER.info("Identity for record {} doesn't exist, proceeding to create one.", username);
      return m_userIdentityService.registerUserIdentity(
          serviceProcessUser,
          systemUser.getName(),
          "",
          Optional.ofNullable(systemUser.getAuthUserId())
      );
    } else {
      LOGGER.info("Found existing identity {} for record {}.", existingIdentity, username);
      return existingIdentity;
    }
  }
}
