/*
 * Plain LDAP variant of the directory-service migration. An entry matches when its username and
 * domain both equal the system user's name and domain name, ignoring case, and entries are
 * labelled in logs by distinguished name and unique identifier.
 */
package com.elverel.domain.user.auth.identity.strategy;

import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.entity.SystemUser;

public class LdapUserIdentityMigrationStrategy
    extends DirectoryServiceUserIdentityMigrationStrategy {

  public LdapUserIdentityMigrationStrategy(
      final IUserIdentityService userIdentityService,
      final IAuthorizationService authorizationService,
      final ILdapSearchService ldapSearchService
  ) {
    super(userIdentityService, authorizationService, ldapSearchService);
  }

  @Override
  protected boolean doesUserEntryMatch(SystemUser systemUser, ILdapUser userEntry) {
    // There is no length or '@' handling as in the Active Directory variant. For example, "Alice"
    // in domain "corp" matches an entry with username "alice" and domain "CORP", but not one whose
    // domain is "corp2".
    return systemUser.getName().equalsIgnoreCase(userEntry.getUsername()) &&
        systemUser.getDomain().getName().equalsIgnoreCase(userEntry.getDomain());
  }

  @Override
  protected String getIdentifyingInformationForUserEntry(ILdapUser userEntry) {
    return String.format(
        "[DN:%s / UniqueIdentifier:%s]",
        userEntry.getDistinguishedName(),
        userEntry.getUniqueIdentifier()
    );
  }
}
