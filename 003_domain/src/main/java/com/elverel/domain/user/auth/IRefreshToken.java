package com.elverel.domain.user.auth;

import com.elverel.domain.user.SystemUserId;

import java.util.Date;

/**
 * getGuid and getSerializedGuid are separate values. The refresh-token audit methods take the
 * serialized one.
 */
public interface IRefreshToken {

    /** Returns the system user this token belongs to */
    SystemUserId getSystemUserId();
    /** Returns the client id the refresh token was created for */
    String getClientId();
    /** Returns the unique id of the refresh token */
    String getGuid();
    /** Returns the *SERIALIZED* guid of the refresh token */
    String getSerializedGuid();

    /** Returns the last time the refresh token was used */
    Date getLastUsedAt();
    /** Returns the last valid time of the refresh token */
    Date getExpiresAt();

}
