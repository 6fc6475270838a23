package com.elverel.domain.user;

import com.google.common.base.Preconditions;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.online.user.IAuthResult;
import com.elverel.domain.online.user.IAuthenticationClient;
import com.elverel.domain.user.auth.Credential;
import com.elverel.domain.user.auth.DomainFamily;
import com.elverel.domain.user.auth.UserCredential;

import java.util.Iterator;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Identity provider for external users.
 * <p>
 * Users are authenticated through the {@link IAuthenticationClient}. Listing is not supported, so
 * {@link #getUsers()}, {@link #getUsers(String)}, {@link #getGroups()}, {@link #getGroups(String)},
 * {@link #getDomains(String)}, and {@link #getDomainIterator()} all return null.
 */
@Component
@Lazy
public class ExternalIdentityProvider implements IIdentityProvider {

  private final IAuthenticationClient m_authenticationClient;

  @Autowired
  public ExternalIdentityProvider(IAuthenticationClient authenticationClient, ISystemUserService systemUserService) {
    m_authenticationClient = authenticationClient;
  }

  @Override
  public String getProviderIdentifier() {
    return "external";
  }

  @Override
  public void init(Properties properties) {
  }

  @Override
  public boolean claim(Credential cred) {
    // Any UserCredential is claimed, whatever its user name or domain; null and every other
    // credential type are refused.
    if (cred instanceof UserCredential) {
      return true;
    }
    return false;
  }

  /**
   * Authenticate a user with the credentials in the supplied UserCredential and return an
   * ExternalUserIdentity instance wrapping the authenticated user's ID.
   */
  @Override
  public UserIdentity getIdentity(Credential cred) throws LoginFailedException {
    // This check runs before the casts below, so a wrong credential type fails here with
    // IllegalArgumentException. A null credential throws NullPointerException while the message
    // argument is being built.
    Preconditions.checkArgument(cred instanceof UserCredential,
        "Expecting any credential to be passed in to be UserCredential. Instead got %s", cred.getClass().toString());

    final String username = ((UserCredential) cred).getUserName();
    final String password = ((UserCredential) cred).getPassword();

    // Authenticate against the authentication client
    final IAuthResult authResult = m_authenticationClient.authenticate(username, password);
    // The result must be non-null. Every unsuccessful status leads to a LoginFailedException.
    if (! authResult.isSuccessful()) {
      // A lockout differs from other failures only in its message. Both use LOGIN_FAILED, so
      // callers cannot tell them apart by error code.
      if (authResult.getStatus() == IAuthResult.Status.ACCOUNT_LOCKOUT) {
        throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "User account is locked.");
      }
      throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "Authentication failed.");
    }

    // Create the user identity
    final String authUserId = authResult.getUser().getId();
    // The same display name is used as both the identity's domain and its identity store name.
    final String domain = DomainFamily.EXTERNAL.getDisplayName();
    final ExternalUserIdentity userIdentity = new ExternalUserIdentity(getProviderIdentifier(), domain, username,
        authUserId);

    // Populate the user identity's credential identifier. It is just the authenticated user's external ID.
    userIdentity.setIdentityStoreName(domain);
    userIdentity.setCredentialIdentifierType(CredentialIdentifierType.EXTERNAL_ID);
    // This uses the same ID that was passed to the constructor, so the identity and its credential
    // identifier always agree.
    userIdentity.setCredentialIdentifierValue(authUserId);

    return userIdentity;
  }

  public Iterator<DomainInfo> getDomainIterator() {
    return null;
  }

  public Iterator<DomainInfo> getDomains(String searchString) {
    return null;
  }

  public Iterator<UserIdentity> getUsers() {
    return null;
  }

  public Iterator<DomainInfo> getUsers(String searchString) {
    return null;
  }

  public Iterator<UserIdentity> getGroups() {
    return null;
  }

  public Iterator<DomainInfo> getGroups(String searchString) {
    return null;
  }
}
