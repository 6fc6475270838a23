package com.elverel.server.status.reporting;

/**
 * The number that marks the place an error was raised.
 */
public final class TableauErrorCode
{
    public TableauErrorCode(int code)
    {
        m_code = code;
    }

    public int getCode()
    {
        return m_code;
    }

    private final int m_code;
}
