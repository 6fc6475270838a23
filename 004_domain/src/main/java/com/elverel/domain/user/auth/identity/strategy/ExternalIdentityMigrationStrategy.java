/*
 * Gives a system user from a non-local domain an identity without consulting any directory. It
 * first registers a LOCAL-type identity store named after the user's domain. It then looks up an
 * identity by username in that store and returns it, or registers a new one that carries the
 * user's auth user id when present. All calls act as the service-process user, and failures from
 * store or identity registration are rethrown as RuntimeException naming the domain or the
 * username.
 */
package com.elverel.domain.user.auth.identity.strategy;

import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.user.CredentialIdentifierType;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.auth.identity.exception.UserIdentityMigrationException;
import com.elverel.domain.user.configuration.IdentityStoreType;
import com.elverel.domain.user.entity.SystemUser;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migration strategy for system users which belong to non-local domains.
 */
public class ExternalIdentityMigrationStrategy
    implements ISystemUserIdentityMigrationStrategy {

  private final static Logger LOGGER = LoggerFactory.getLogger(ExternalIdentityMigrationStrategy.class);

  private final IUserIdentityService m_userIdentityService;
  private final IAuthorizationService m_authorizationService;

  public ExternalIdentityMigrationStrategy(
      final IUserIdentityService userIdentityService,
      final IAuthorizationService authorizationService
  ) {
    m_userIdentityService = userIdentityService;
    m_authorizationService = authorizationService;
  }

  @Override
  public UUID createIdentityFor(SystemUser systemUser) throws UserIdentityMigrationException {
    final String username   = systemUser.getName();
    final String domain     = systemUser.getDomain().getName();

    final IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();

    // Register an identity store for the user's domain
    try {
      // The store comes first because the lookup and registration below name it by the same domain
      // string, which is passed as both name arguments here. It runs on every call, so it is
      // reached again for each user of a domain already seen.
      m_userIdentityService.registerIdentityStore(serviceProcessUser, IdentityStoreType.LOCAL, domain, domain);
    } catch (Exception e) {
      LOGGER.warn("Exeption from registerIdentityStore", e);
      throw new RuntimeException(String.format("Error registering identity store %s for user - %s", domain, username), e);
    }

    LOGGER.info("Fetching existing identity for {}.", username);
    final UUID existingIdentity = m_userIdentityService.findUserIdentityByCredentialIdentifier(
        serviceProcessUser,
        domain,
        CredentialIdentifierType.USERNAME,
        username
    );

    // An existing identity is returned unchanged; unlike the directory flow, nothing is updated. A
    // new one is registered with an empty string as its fourth argument and an Optional that is
    // empty when getAuthUserId returns null.
    if (existingIdentity == null) {
      LOGGER.info("Identity for record {} doesn't exist, proceeding to create one.", username);
      try {
        return m_userIdentityService.registerUserIdentity(
            serviceProcessUser,
            domain,
            username,
            "",
            Optional.ofNullable(systemUser.getAuthUserId())
        );
      } catch (Exception e) {
        LOGGER.warn("Exeption from registerUserIdentity", e);
        throw new RuntimeException(String.format("Error registering user identity for user - %s", username), e);
      }
    } else {
      LOGGER.info("Found existing identity {} for record {}.", existingIdentity, username);
      return existingIdentity;
    }
  }
}
