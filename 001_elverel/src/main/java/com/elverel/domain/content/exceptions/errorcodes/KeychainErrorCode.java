/*
 * Enumerates keychain and OAuth failure cases with numeric codes 180000 through 180008, reported
 * by getErrorCode; the codes are explicit constructor arguments, so they do not shift if constants
 * are reordered.
 */
package com.elverel.domain.content.exceptions.errorcodes;

import com.elverel.domain.exceptions.IErrorCode;

public enum KeychainErrorCode implements IErrorCode
{
    INVALID_OAUTH_KEYCHAIN_TYPE(180000),
    OAUTH_NOT_ENABLED(180001),
    OAUTH_ERROR_RESPONSE(180002),
    INVALID_OAUTH_KEYCHAIN_SUBTYPE(180003),
    OAUTH_REQUEST_TOKEN_FAILURE(180004),
    OAUTH_ACCESS_TOKEN_FAILURE(180005),
    GENERIC_OAUTH_CLASS_NOT_ENABLED(180006),
    AMBIGUOUS_KEYCHAIN_ASSOCIATION(180007),
    SAVE_MANAGED_KEYCHAIN_FAILURE(180008);


    private int m_errorCode;

    KeychainErrorCode (int errorCode)
    {
        m_errorCode = errorCode;
    }

    @Override
    public int getErrorCode()
    {
        return m_errorCode;
    }
}
