package com.elverel.domain.user.auth;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import java.util.List;

/**
 * Contract for issuing, looking up, rotating and deleting refresh tokens. Lookup failures come
 * back as exceptions, not null: getRefreshToken separates a string that cannot be decrypted from
 * one with no stored token, and rotateRefreshToken passes those exceptions through. setSessionId
 * expects the id of the root token of a chain, not the id of the latest rotated token. The two
 * revokeRefreshToken overloads differ in arity, so a call with one String always goes to the
 * session-id form, and a call with user and device goes to the device form. The site-wide count is
 * a long while the per-user count is an int. Methods that take an acting user are described in
 * terms of the current site, and the others take no user at all.
 */
public interface IRefreshTokenService
{

    /**
     * Issues refresh token for user and client id
     */
    String issueRefreshToken(final IAuthenticatedUser actingUser, final String clientId, final String deviceId, final String scopes);

    /**
     * Provides refresh token by string token
     *
     * @param refreshToken the string of refresh token
     *
     * @return refresh token object
     *
     * @throws InvalidRefreshTokenException when token string cannot be decrypted
     * @throws UnknownRefreshTokenException when token cannot be found in the database
     */
    IRefreshToken getRefreshToken(String refreshToken);

    /**
     * Validates that client id has access to the refresh token.
     *
     * @param refreshToken the token which needs to be validated
     * @param clientId the clientId whose access to the refresh token needs to be validated
     *
     * @throws InvalidRefreshTokenException when token is not valid for the client id
     */
    void validateTokenForClient(String refreshToken, String clientId);

    /**
     * Deletes refresh tokens by system user id
     */
    void deleteRefreshTokensBySystemUser(IAuthenticatedUser actingUser, SystemUserId user);

    // Exchange old refresh token for a new one.
    /**
     * Rotates refresh token when access token expires.
     *
     * @param actingUser
     * @param oldRefreshToken
     *
     * @return rotated refresh token string
     *
     * @throws ExpiredRefreshTokenException from getRefreshToken
     * @throws UnknownRefreshTokenException from getRefreshToken
     * @throws InvalidRefreshTokenException from getRefreshToken
     * @throws InsufficientPermissionsException when deviceId in new refresh token does not have permissions in old refresh token.
     */
    String rotateRefreshToken(final IAuthenticatedUser actingUser,
                              final String oldRefreshToken);

    /**
     * Sets session id on refresh tokens with associated refresh id
     *
     * @param systemUserId
     * @param refreshId id of root refresh token
     * @param sessionId
     */
    void setSessionId(SystemUserId systemUserId, String refreshId, String sessionId);

    /**
     * Delete refresh token used by provided session and all tokens associated with the session
     */
    void detachAndDeleteSession(String sessionId);

    /**
     * Revoke/delete the specified device and any derived tokens.
     *
     * Revoking the device can also be done by a system admin.
     *
     * @param actingUser
     * @param user
     * @param deviceId
     */
    void revokeRefreshToken(IAuthenticatedUser actingUser, SystemUserId user, String deviceId);

    /**
     * Revoke/delete the refresh token associated with the specified session.
     *
     * @param sessionId
     */
    void revokeRefreshToken(String sessionId);

    /**
     * Deletes all tokens\devices\sessions for the current site
     *
     * @param actingUser
     */
    void deleteAllTokens(IAuthenticatedUser actingUser);

    /**
     * Deletes tokens that are past expiration
     *
     * @return number of tokens that were deleted
     */
    int deleteExpiredTokens();

    /***
     * Get a total number of refresh tokens created for the current site
     *
     * @param actingUser
     *
     * @return a total number of refresh tokens
     */
    long getTotalRefreshTokenCount(IAuthenticatedUser actingUser);

    /***
     * Get number of refresh tokens that belong to provided user.
     *
     * @param actingUser
     * @param user
     *
     * @return number of user refresh tokens
     */
    int getUserRefreshTokenCount(IAuthenticatedUser actingUser, SystemUserId user);

    /**
     * Return true if provided refresh token was exchanged for a new refresh token
     *
     * @param refreshToken
     *
     * @return true if provided refresh token was exchanged for a new refresh token
     */
    boolean fromRefreshToken(String refreshToken);

    /**
     * Finds all tokens for the provided user and deviceId.
     *
     * @return List of tokens for the user and deviceId
     */
    List<IRefreshToken> getAllTokensByUserAndDevice(IAuthenticatedUser actingUser,
                                                    SystemUserId user,
                                                    String deviceId);

    /**
     * Finds all the devices belonging to a user.
     *
     * @return List of all the devices of a user
     */
    List<IRefreshTokenDevice> getAllDevicesByUser(IAuthenticatedUser actingUser,
                                                  SystemUserId user);

    /**
     * Delete refresh token device associated with deviceId
     */
    void deleteRefreshTokenDevice(IAuthenticatedUser actingUser, SystemUserId user, String deviceId);

    /**
     * Delete refresh tokens and sessions attached to non-active devices.
     */
    void deleteNonActiveDevices();

    /**
     * Revokes all refresh tokens for System Administrators.
     *
     * @param actingUser
     */
    void revokeAllSystemAdminTokens(final IAuthenticatedUser actingUser);

}
