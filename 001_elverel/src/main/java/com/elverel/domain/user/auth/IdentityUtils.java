package com.elverel.domain.user.auth;

import com.elverel.domain.user.UserIdentity;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdentityUtils {
  /*
   * Tokenizing regex for Active Directory DOMAIN\\user names.
   */
  public static final Pattern ACTIVE_DIRECTORY_DOMAIN_TOKENIZER = Pattern
      .compile("^([-_A-Za-z0-9.]+)\\\\((?!0[Xx][A-Fa-f0-9][A-Fa-f0-9]).+)$", Pattern.DOTALL);

  /*
   * Matches names of the form user\@domain@realm, splitting them into user@domain and realm.
   */
  private final static Pattern KERBEROS_RESOLVED_UPN = Pattern.compile("([^@]+)\\\\@([^@]+)@([^@]+)");

  private static Optional<UserIdentity> splitKerberosResolvedUPN(
      String identityProvider,
      String qualifiedUserName) {
    // matches() requires the whole string to fit, so "alice\@corp@REALM" gives user "alice@corp"
    // and domain "REALM"; an extra @ in any part makes the match fail.
    Matcher m = KERBEROS_RESOLVED_UPN.matcher(qualifiedUserName);
    if (!m.matches()) {
      return Optional.empty();
    }
    qualifiedUserName = m.group(1) + "@" + m.group(2);
    String domainName = m.group(3);
    return Optional.of(new UserIdentity(identityProvider, domainName, qualifiedUserName));
  }

  public static UserIdentity splitUsernameDomainString(
      String possiblyQualifiedUsername,
      String defaultDomainName) {
    return splitUsernameDomainString("", possiblyQualifiedUsername, defaultDomainName);
  }

  public static UserIdentity splitUsernameDomainString(
      String identityProvider,
      String possiblyQualifiedUsername,
      String defaultDomainName) {
    Optional<UserIdentity> splitKerberos =
        splitKerberosResolvedUPN(identityProvider, possiblyQualifiedUsername);
    if (splitKerberos.isPresent()) {
      return splitKerberos.get();
    }

    String userName = possiblyQualifiedUsername;
    String domainName = defaultDomainName;
    int slash = 0;
    // The backslash is checked before @, so "CORP\alice@x" yields domain "CORP" and user
    // "alice@x".
    if ((slash = possiblyQualifiedUsername.indexOf('\\')) >= 0) {
      userName = possiblyQualifiedUsername.substring(slash + 1);
      domainName = possiblyQualifiedUsername.substring(0, slash);
    } else if ((slash = possiblyQualifiedUsername.lastIndexOf('@')) >= 0) {
      // lastIndexOf splits at the final @, so "a@b@c" yields user "a@b" and domain "c".
      userName = possiblyQualifiedUsername.substring(0, slash);
      domainName = possiblyQualifiedUsername.substring(slash + 1);
    }
    return new UserIdentity(identityProvider, domainName, userName);
  }
}
