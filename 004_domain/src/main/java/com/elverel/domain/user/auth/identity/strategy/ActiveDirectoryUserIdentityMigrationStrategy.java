/*
 * Decides whether an Active Directory entry from the shared directory search belongs to a legacy
 * system user, and builds the label used to log each entry. Names of up to 20 characters with no
 * '@' are compared with the sAMAccountName. Longer names, or names with '@', are compared with the
 * part of the UPN before its last '@', and that match counts only when the UPN suffix differs from
 * the entry's domain. Both paths also require the user's domain name to equal the entry's domain,
 * ignoring case.
 */
package com.elverel.domain.user.auth.identity.strategy;

import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.entity.SystemUser;

/**
 * Migration strategy for Active Directory user identities.
 */
public class ActiveDirectoryUserIdentityMigrationStrategy
    extends DirectoryServiceUserIdentityMigrationStrategy {

  /**
   * Longest name that is tried against the sAMAccountName; a 21-character name goes straight to
   * UPN matching.
   */
  private static final int SAMACCOUNTNAME_SIZE_LIMIT = 20;

  public ActiveDirectoryUserIdentityMigrationStrategy(
      IUserIdentityService userIdentityService,
      IAuthorizationService authorizationService,
      ILdapSearchService ldapSearchService) {
    super(userIdentityService, authorizationService, ldapSearchService);
  }

  @Override
  protected boolean doesUserEntryMatch(SystemUser systemUser, ILdapUser adUserEntry) {
    String username = systemUser.getName();
    boolean hasTheSameDomain = systemUser.getDomain().getName().equalsIgnoreCase(adUserEntry.getDomain());

    // If the username fits the SAMAccountName size limitations and has no '@' - just try and match to the sAMAccountName
    if (username.length() <= SAMACCOUNTNAME_SIZE_LIMIT && !username.contains("@")) {
      return (username.equalsIgnoreCase(adUserEntry.getRawSAMAccountName()) && hasTheSameDomain);
    }

    // Otherwise try matching the username to the UPN prefix
    String upn = adUserEntry.getRawUpn() == null ? "" : adUserEntry.getRawUpn();
    // Taking the last '@' keeps a prefix that itself contains '@' whole, so "a@b@suffix" gives
    // prefix "a@b" and suffix "suffix". A missing UPN became "" above and so returns false here.
    int index = upn.lastIndexOf('@');
    if (index < 0) {
      return false;
    }
    String upnPrefix = upn.substring(0, index);
    String upnSuffix = upn.substring(index + 1);
    // For example, an entry in domain "corp" with UPN "user@corp" is rejected because its suffix
    // equals the domain; only a UPN with a custom suffix can match by prefix.
    boolean hasCustomUPNSuffix = !upnSuffix.equalsIgnoreCase(adUserEntry.getDomain());
    return (username.equalsIgnoreCase(upnPrefix) && hasTheSameDomain && hasCustomUPNSuffix);
  }

  @Override
  protected String getIdentifyingInformationForUserEntry(ILdapUser userEntry) {
    return String.format(
        "[UPN: %s / LogonName:%s\\%s]",
        userEntry.getRawUpn(),
        userEntry.getDomain(),
        userEntry.getRawSAMAccountName()
    );
  }
}
