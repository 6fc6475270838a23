/*
 * Forwards code and message to InvalidGroupNameException and keeps one extra int, fixed at
 * construction, which catchers read back through getMaxLength.
 */
package com.elverel.domain.exceptions;

/**
 * Also carries the longest name allowed.
 */
public class GroupNameLengthExceededException extends InvalidGroupNameException
{
    public GroupNameLengthExceededException(IErrorCode errorCode, String message, int maxLength)
    {
        super(errorCode, message);
        m_maxLength = maxLength;
    }

    public int getMaxLength()
    {
        return m_maxLength;
    }

    private final int m_maxLength;
}
