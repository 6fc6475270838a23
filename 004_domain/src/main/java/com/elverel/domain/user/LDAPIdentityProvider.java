/*
 * Authenticates user-name and password credentials against an LDAP directory and returns the
 * matching user identity. getIdentity first resolves the identity through the user service as the
 * service process user. It then asks the LDAP search service to log the user on, and a null result
 * means failure. When legacy identity matching is disabled, the identity is given a credential
 * identifier from the directory entry: its distinguished name or its GUID, depending on
 * configuration.
 */
package com.elverel.domain.user;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.auth.Credential;
import com.elverel.domain.user.auth.UserCredential;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LDAPIdentityProvider implements IIdentityProvider {

  private static Logger s_logger = LoggerFactory.getLogger(LDAPIdentityProvider.class);
  /**
   * This configuration key names the GUID attribute. Only whether its value is blank matters here.
   */
  private static final String S_OPENLDAP_ENTRY_UUID_ATTRIBUTE =
    "wgserver.domain.ldap.guid";

    private final IAppConfig m_app;
    private final IUserService m_userService;
    private final ILdapSearchService m_ldapSearchService;
    private final IAuthorizationService m_authorizationService;
    private final IUserIdentityConfiguration m_userIdentityConfiguration;
    
    @Autowired
	public LDAPIdentityProvider(IAppConfig app,
								IUserService userService,
								ILdapSearchService ldapSearchService,
								IAuthorizationService authorizationService,
								IUserIdentityConfiguration userIdentityConfiguration) {
		m_app = app;
		m_userService = userService;
		m_ldapSearchService = ldapSearchService;
		m_authorizationService = authorizationService;
		m_userIdentityConfiguration = userIdentityConfiguration;
	}

  @Override
  public String getProviderIdentifier() {
    return "ldap";
  }

  @Override
  public void init(Properties properties)  {
  }

  @Override
  public boolean claim(Credential cred) {
    // Claims any UserCredential instance, subclasses included. A null credential is not claimed.
    if (cred instanceof UserCredential) {
      return true;
    }
    return false;
  }

  @Override
  public UserIdentity getIdentity(Credential cred) throws LoginFailedException {
		// Unlike claim, which just returns false, a wrong credential type here throws an unchecked
		// exception rather than LoginFailedException.
		if (!(cred instanceof UserCredential)) {
			throw new TableauRuntimeException (
					"Expecting any credential to be passed in to be UserCredential. Instead got " +
							cred.getClass().toString(),
					new ServerStatusInfo(new TableauErrorCode(-566271627),
										 TableauErrorSource.NeedsClassification,
										 TableauStatusCode.UNKNOWN));
		}
		final String rawUsername = ((UserCredential)cred).getUserName();
		final String password = ((UserCredential)cred).getPassword();
		// The identity lookup runs with the service process user's authority, not that of the user
		// signing in.
		final IAuthenticatedUser serviceProcessUser =
				m_authorizationService.getAuthenticatedServiceProcessUser();

		// The identity is resolved before LDAP is contacted, so a lookup failure surfaces through
		// CheckedExceptionHandler even when the password is wrong.
		final UserIdentity userIdentity = CheckedExceptionHandler.wrapUserVisibilityException(
				() -> m_userService.resolveUserIdentity(serviceProcessUser, rawUsername));

		// Validate the username and password with the LDAP server
		final ILdapUser ldapUser = m_ldapSearchService.logonUser(rawUsername, password);

	    // Only a non-null user counts as success. The identity resolved earlier is returned
	    // unchanged unless legacy matching is disabled.
	    if (ldapUser != null) {
	    	if (m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
	    		setUserIdentityCredentialIdentifier(userIdentity, ldapUser);
	    	}
	      s_logger.info("OpenLdap sign in for: " + rawUsername + " succeeded");
	      return userIdentity;
	    } else {
	      s_logger.error("OpenLdap sign in for: " + rawUsername + " failed");
	      // A wrong user name and a wrong password give the same message.
	      throw new LoginFailedException(
	              CommonErrorCode.LOGIN_FAILED,                // error code
	              "Invalid username or password.");            // message
	    }
    }

    // Listing is not supported; these return null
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

    /**
     * Overwrites the store name, identifier type and value on the identity returned to the caller.
     * The store name is always 'default'.
     */
    private void setUserIdentityCredentialIdentifier(UserIdentity userIdentity, ILdapUser user) {
      CredentialIdentifierType credentialIdentifierType;
      String credentialIdentifierValue = null;

      // Fall back to the distinguished name when no GUID attribute is configured
      if (StringUtils.isBlank(m_app.getString(S_OPENLDAP_ENTRY_UUID_ATTRIBUTE))) {
        credentialIdentifierType = CredentialIdentifierType.DISTINGUISHED_NAME;
        credentialIdentifierValue = user.getDistinguishedName();
      }
      else {
        credentialIdentifierType = CredentialIdentifierType.ENTRY_UUID;
        credentialIdentifierValue = user.getGUID().toString();
      }

      userIdentity.setIdentityStoreName("default");
      userIdentity.setCredentialIdentifierType(credentialIdentifierType);
      userIdentity.setCredentialIdentifierValue(credentialIdentifierValue);
    }
}
