package com.elverel.domain.user.auth;

import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;

/**
 * The Interface ISessionService.
 */
public interface ISessionService {

    /**
     * Find session by session id.
     *
     * @param id
     * @return the matching session
     */
    ISession findBySessionId(String id);

    /**
     * Creates a session.
     *
     * @param user the user (guest or otherwise)
     * @param sessionParameters session creation parameters
     * @return the created session
     * @throws MissingDataException
     */
    ISession createSession(IUser user, SessionParameters sessionParameters) throws MissingDataException;

    /**
     * Creates a session.
     *
     * @param user
     * @param remoteIp IP address of user invoking the session
     * @return the created session
     * @throws MissingDataException
     */
    ISession createSession(IUser user, String remoteIp) throws MissingDataException;

    /**
     * Deletes a session.
     *
     * @param sessionId session id returned from createSession
     */
    void deleteSession(String sessionId);

    /**
     * Delete all sessions that have not been updated within the session lifetime.
     */
    void deleteOldSessions();

    /**
     * Sets the user's current language id for the duration of the session.
     *
     * @param languageId the language's unique id
     * @param token unique session id
     */
    void setLanguageId(int languageId, String token);

    /**
     * Sets the user's current locale id for the duration of the session.
     *
     * @param localeId the locale's unique id
     * @param token unique session id
     */
    void setLocaleId(int localeId, String token);

    /**
     * Update the session for a Guest user to include the email
     *
     * @param id the session id
     * @param email the email the guest obtained from the invite
     */
    void setVizqlSessionEmail(int id, String email);

    /**
     * Sets whether logout is disabled for the session.
     *
     * @param sessionId
     * @param isLogoutDisabled
     */
    void setLogoutDisabled(String sessionId, boolean isLogoutDisabled);

    /**
     * Stores a users SAML credentials as a base 64 encoded string that will be returned to the SAML idP
     * on a future logout request
     * @param sessionId
     * @param samlData
     */
    void setSAMLLogoutData(String sessionId, String samlData);

    /**
     * Stores a WG sessionId and a WG accesstoken associated with Tableau Session Id
     * @param sessionId
     * @param sharedData
     */
    void addWGServerData(String sessionId, String sharedData) throws MissingDataException;

    /**
     * Stores a VizQL sessionId and a VizQL accesstoken associated with Tableau Session Id
     * @param sessionId
     * @param sharedData
     */
    void addVizqlServerData(String sessionId, String sharedData) throws MissingDataException;

    /**
     * siteId is a boxed Integer, so a null can reach implementations.
     */
    void deleteAllSessionsForSite(Integer siteId, boolean for3rdPartySessions);

    /**
     * cacheVer is a boxed Integer here and may be null, unlike the int taken by
     * deleteAllSessionsForSystemUser.
     */
    void deleteAllSessionsForUser(IAuthenticatedUser user, Integer cacheVer);

    /**
     * cacheVer is a primitive int. Passing a null Integer, such as one accepted by
     * deleteAllSessionsForUser, throws NullPointerException while unboxing at the call site,
     * before this method runs.
     */
    void deleteAllSessionsForSystemUser(IAuthenticatedUser user, int cacheVer);
}
