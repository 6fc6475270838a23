package com.elverel.domain.user.auth;

import com.elverel.domain.user.IUser;

/**
 * getAuthorizationCode takes the same user, challenge and client inputs as
 * ILoginAppService.pkceGetAuthorizationCode. redeemAuthorizationCode hands back the IUser to log
 * in.
 */
public interface IPKCETokenService {
    /**
     * Gets an authorization code for a PKCE login
     * @param userId Id of the user requesting the code
     * @param codeChallenge PKCE code challenge
     * @param clientId Unique identifier for the client requesting the code
     * @return Authorization code for future PKCE login
     */
    public String getAuthorizationCode(int userId, String codeChallenge, String clientId);

    /**
     * Redeem an authorization code for a PKCE login
     * @param authorizationCode Code received from a previous call to getAuthorizationCode
     * @param codeChallenge PKCE value checked against the code
     * @return Redeems the PKCE authorization code and returns a valid user for login
     */
    public IUser redeemAuthorizationCode(String authorizationCode, String codeChallenge);

    /**
     * Returns an int, like the cleanup methods of the JWT and OAuth code services.
     */
    public int cleanup();

}
