/*
 * Gives each transaction level a fixed integer: TABLE is 0, DATABASE is 1.
 */
package com.elverel.domain.extractdata.model;

public enum TransactionLevel
{
    TABLE (0),
    DATABASE (1);

    private final int m_val;

    TransactionLevel(int val)
    {
        m_val = val;
    }

    public int getValue()
    {
        return m_val;
    }
}
