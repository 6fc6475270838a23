/*
 * Lists data-connection failures, each paired with a fixed numeric code returned through
 * IErrorCode.getErrorCode. The codes run consecutively from 60000 to 60013 in declaration order,
 * so a new constant would take 60014 to keep codes unique.
 */
package com.elverel.domain.content.exceptions.errorcodes;

import com.elverel.domain.exceptions.IErrorCode;

public enum DataConnectionErrorCode implements IErrorCode
{
    DATA_CONNECTION_NULL_OR_EMPTY_DATA_CONNECTION_IDS(60000),
    UPDATE_CONNECTIONS_MISSING_ARGS(60001),
    UPDATE_CONNECTIONS_OAUTH_NOT_ALL_EQUAL_DBCLASS(60002),
    UPDATE_CONNECTIONS_NOT_EDITABLE_OAUTH_DBCLASS(60003),
    UPDATE_CONNECTIONS_NOT_EDITABLE_DBCLASS(60004),
    UPDATE_CONNECTIONS_INVALID_PORT(60005),
    UPDATE_CONNECTIONS_OAUTH_NOT_ALL_EQUAL_DBSUBCLASS(60006),
    DATA_CONNECTION_NOT_WHITELISTED(60007),
    QUICKBOOKS_CONNECTION_ERROR(60008),
    CHECK_CONNECTION_WRONG_OR_NOT_EXIST(60009),
    CHECK_CONNECTION_FAILED(60010),
    UPDATE_CONNECTIONS_EMBEDDED_CREDENTIALS_DISABLED(60011),
    CHECK_CONNECTION_WRONG_OR_ABSENT_CREDENTIALS(60012),
    UPDATE_CONNECTIONS_MISSING_UNIQUE_IDENTIFIER(60013);

    /**
     * Set only by the constructor argument, never from ordinal(), so reordering constants leaves
     * codes unchanged.
     */
    private int m_errorCode;

    DataConnectionErrorCode(int errorCode)
    {
        m_errorCode = errorCode;
    }

    @Override
    public int getErrorCode()
    {
        return m_errorCode;
    }
}
