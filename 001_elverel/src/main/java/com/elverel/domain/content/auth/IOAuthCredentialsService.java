package com.elverel.domain.content.auth;

import com.elverel.domain.content.ContentNotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.user.IAuthenticatedUser;

import java.io.IOException;
import java.util.Map;

/**
 * Operations for the OAuth credential flow: building the request URL, exchanging an authorization
 * code for credentials, and adding tokens from a service account.
 */
public interface IOAuthCredentialsService
{
    /**
     * Holder with public mutable fields and no constructor, so both maps are null until a caller
     * assigns them.
     */
    public class TempKeychainPair
    {
        public Map<String, String> m_value;
        public Map<String, String> m_connection;
    }

    public String createOAuthRequestUrl(IAuthenticatedUser user,
                                        String dataClass,
                                        String callbackDomain,
                                        boolean isPkceRequired,
                                        String instanceUrl,
                                        String role) throws IOException;

    /**
     * Checks if a Managed Keychain is able to connect to Database before saving its secret.
     * @param user The user
     * @param connection The connection we are checking
     */
    public boolean checkManagedConnection(IAuthenticatedUser user, Map<String, String> connection)
        throws PermissionDeniedException, ContentNotFoundException;

    /**
     * Checks if a Managed Keychain is able to connect to a Database before saving its secret using the secrets ID of the keychain.
     * @param user The user
     * @param secretsId The secrets id to use when authenticating to the database.
     */
    public boolean testOAuthKeychainEntry(IAuthenticatedUser user, int secretsId);

    /**
     * The state arrives already parsed, so malformed state JSON has failed in the
     * OAuthRequestState constructor before this method is reached.
     */
    public TempKeychainPair getOAuthCredentialsFromAuthCode(IAuthenticatedUser user,
                                                            String dataClass,
                                                            String tokenUrl,
                                                            OAuthRequestState state,
                                                            String code,
                                                            String callbackDomain,
                                                            String instanceUrl) throws IOException;

    /**
     * For requests where a service account is selected
     * @param user the authenticating user
     * @param clientId the service definition is identified by the client id parameter
     * @param clientKey the client key
     */
    public Integer addOAuthTokensFromServiceAccount(IAuthenticatedUser user, String clientId, String clientKey) throws IOException;
}
