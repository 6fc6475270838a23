package com.elverel.domain.user.auth;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Immutable pair of a login result and the token to send to the client. equals and hashCode cover
 * both fields, but toString redacts the token so its value never appears in the string form.
 */
public class KerberosLoginResult<R>
{
    /**
     * The result of the login process
     */
    private final R m_result;

    /**
     * An output token to be sent to the client
     */
    private final String m_outputToken;

    /**
     * Constructor
     *
     * @param result the result of the login process
     * @param outputToken output token to be sent to the client
     */
    public KerberosLoginResult(final R result,
                               final String outputToken)
    {
        m_result = result;
        m_outputToken = outputToken;
    }

    public R getResult()
    {
        return m_result;
    }

    public String getOutputToken()
    {
        return m_outputToken;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ((null == o) || (getClass() != o.getClass()))
        {
            return false;
        }

        // The getClass check above guarantees this cast. R is erased at run time, so only the
        // field values decide equality.
        final KerberosLoginResult that = (KerberosLoginResult)o;
        return Objects.equal(m_result, that.m_result) &&
               Objects.equal(m_outputToken, that.m_outputToken);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(m_result, m_outputToken);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                          .add("result", m_result)
                          .add("outputToken", "[redacted]")
                          .toString();
    }
}
