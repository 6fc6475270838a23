package com.elverel.domain.licensing;

/**
 * The authorization to run issued for a desktop client, as bytes.
 */
public class AuthorizeToRunResult
{
    private final byte[] m_atr;

    public AuthorizeToRunResult(byte[] atr)
    {
        m_atr = atr;
    }

    public byte[] getAtr()
    {
        return m_atr;
    }
}
