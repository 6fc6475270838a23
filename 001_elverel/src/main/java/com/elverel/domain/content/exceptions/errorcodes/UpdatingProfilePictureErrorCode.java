/*
 * Error cases for profile picture updates, an invalid image or a storage failure, mapped to codes
 * 270000 and 270001 through getErrorCode.
 */
package com.elverel.domain.content.exceptions.errorcodes;

import com.elverel.domain.exceptions.IErrorCode;

public enum UpdatingProfilePictureErrorCode implements IErrorCode
{
    INVALID_IMAGE(270000),
    STORAGE_EXCEPTION(270001);


    private int m_errorCode;

    UpdatingProfilePictureErrorCode (int errorCode)
    {
        m_errorCode = errorCode;
    }

    @Override
    public int getErrorCode()
    {
        return m_errorCode;
    }
}
