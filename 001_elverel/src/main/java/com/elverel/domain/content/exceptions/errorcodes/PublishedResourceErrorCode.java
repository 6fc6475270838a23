/*
 * Two published-resource error cases with explicit codes 190000 and 190001, returned unchanged by
 * getErrorCode for IErrorCode.
 */
package com.elverel.domain.content.exceptions.errorcodes;

import com.elverel.domain.exceptions.IErrorCode;

public enum PublishedResourceErrorCode implements IErrorCode
{
    VERSION_NUMBER_NOT_VALID(190000),
    OPERATION_NOT_SUPPORTED_ON_HEAD_VERSION(190001);


    private int m_errorCode;

    PublishedResourceErrorCode (int errorCode)
    {
        m_errorCode = errorCode;
    }

    @Override
    public int getErrorCode()
    {
        return m_errorCode;
    }
}
