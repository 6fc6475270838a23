/*
 * Shared flow for giving a legacy system user an identity backed by a directory service.
 * createIdentityFor asks the search service for candidates by the user's name and domain name,
 * keeps only the entries that the subclass's doesUserEntryMatch accepts, and requires exactly one
 * to remain. That entry is looked up as a credential identifier while acting as the
 * service-process user. An existing identity is updated from the entry and returned; otherwise a
 * new one is registered. Subclasses supply the matching rule and the label used in every log line.
 */
package com.elverel.domain.user.auth.identity.strategy;

import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.ILdapUserIterable;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.auth.identity.exception.MultipleMatchingUserIdentitiesFoundException;
import com.elverel.domain.user.auth.identity.exception.UserIdentityNotFoundException;
import com.elverel.domain.user.entity.SystemUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DirectoryServiceUserIdentityMigrationStrategy
    implements ISystemUserIdentityMigrationStrategy {

  private final static Logger LOGGER = LoggerFactory.getLogger(DirectoryServiceUserIdentityMigrationStrategy.class);

  private final IUserIdentityService m_userIdentityService;
  private final IAuthorizationService m_authorizationService;
  private final ILdapSearchService    m_ldapSearchService;

  public DirectoryServiceUserIdentityMigrationStrategy(
      final IUserIdentityService userIdentityService,
      final IAuthorizationService authorizationService,
      final ILdapSearchService ldapSearchService
  ) {
    m_userIdentityService  = userIdentityService;
    m_authorizationService = authorizationService;
    m_ldapSearchService    = ldapSearchService;
  }

  @Override
  public UUID createIdentityFor(
      @Nonnull SystemUser systemUser
  ) throws MultipleMatchingUserIdentitiesFoundException, UserIdentityNotFoundException {
    final List<ILdapUser> matchingUsers = findMatchingUsers(systemUser);
    // Both zero matches and two or more matches fail rather than picking one; the ambiguous case
    // passes every matched entry into the exception.
    if (matchingUsers.size() == 0) {
      LOGGER.info("No matching user entries were found for user {}.", systemUser);
      throw new UserIdentityNotFoundException(systemUser);
    } else if (matchingUsers.size() == 1) {
      LOGGER.info("Only one user entry found, proceeding to create an identity for user {}.", systemUser);
      return findOrCreateIdentityRecordFor(matchingUsers.get(0));
    } else {
      LOGGER.warn("Two or more matching user entries found for user {}.", systemUser);
      throw new MultipleMatchingUserIdentitiesFoundException(systemUser, matchingUsers);
    }
  }

  /**
   * The search result is only a candidate set, since each entry is checked again here. The
   * returned list holds exactly the entries the subclass accepts, in search order, and may be
   * empty.
   */
  private List<ILdapUser> findMatchingUsers(SystemUser systemUser) {
    LOGGER.info("Querying the directory service for entries matching system_user {}.", systemUser);

    // Query the directory service
    final ILdapUserIterable directoryServiceUsers = m_ldapSearchService.findUsersBasedOnLegacyIdentityInformation(
        systemUser.getName(),
        systemUser.getDomain().getName()
    );

    // Filter the user entries retrieved from the directory service
    final List<ILdapUser> matchingUsers = new ArrayList<>();
    for (final ILdapUser userEntry : directoryServiceUsers) {
      // The label is built before the match check so that discarded entries are logged as well as
      // kept ones.
      final String userEntryIdentifier = getIdentifyingInformationForUserEntry(userEntry);
      if (doesUserEntryMatch(systemUser, userEntry)) {
        LOGGER.info("Matching user entry {} was found for user {}.", userEntryIdentifier, systemUser);
        matchingUsers.add(userEntry);
      } else {
        LOGGER.info("User entry {} was discarded as it did not match the user {}.", userEntryIdentifier, systemUser);
      }
    }
    return matchingUsers;
  }

  @Nonnull
  private UUID findOrCreateIdentityRecordFor(
      final ILdapUser userEntry
  ) {
    // Every identity-service call in this method acts as the service-process user, not as the
    // system user being migrated.
    final IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
    final String userEntryLogString = getIdentifyingInformationForUserEntry(userEntry);

    LOGGER.info("Fetching existing identity for {}.", userEntryLogString);
    final UUID existingIdentity = m_userIdentityService.findUserIdentityByCredentialIdentifier (
        serviceProcessUser,
        userEntry
    );

    // A null result means no identity is keyed to this entry. The new identity gets an empty
    // Optional, so no auth user id is attached on this path. An existing identity keeps its UUID
    // and is refreshed from the current entry, so repeating the migration returns the same id.
    if (existingIdentity == null) {
      LOGGER.info("Identity for record {} doesn't exist, proceeding to create one.", userEntryLogString);
      return m_userIdentityService.registerUserIdentity(
          serviceProcessUser,
          userEntry,
          Optional.empty()
      );
    } else {
      LOGGER.info("Found existing identity {} for record {}, proceeding to update it.", existingIdentity, userEntryLogString);
      m_userIdentityService.updateUserIdentity(serviceProcessUser, existingIdentity, userEntry);
      return existingIdentity;
    }
  }

  /**
   * Returns true when the entry belongs to the system user. It is called once for each search
   * result and decides which entries count toward the exactly-one rule.
   */
  protected abstract boolean doesUserEntryMatch(
      SystemUser systemUser,
      ILdapUser userEntry
  );

  /**
   * Builds the text that identifies an entry in log lines; it is called for every search result,
   * whether it matches or not.
   */
  protected abstract String getIdentifyingInformationForUserEntry(ILdapUser userEntry);
}
