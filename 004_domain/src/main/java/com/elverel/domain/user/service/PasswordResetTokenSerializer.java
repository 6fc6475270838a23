/*
 * Converts between a reset token's GUID plus unhashed secret and the single "guid:secret" string
 * placed in reset links. One constructor parses that string and getTokenString joins it back, so
 * the output parses to the same pair whenever the secret holds no colon.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.utils.LUIDValidator;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class PasswordResetTokenSerializer
{
    public PasswordResetTokenSerializer(final UUID tokenGuid, final String unhashedSecret)
    {
        m_tokenGuid = tokenGuid;
        m_unhashedSecret = unhashedSecret;
    }

    public PasswordResetTokenSerializer(String passwordResetTokenString)
    {
        String[] tokenParts = StringUtils.split(passwordResetTokenString, ":");
        // StringUtils.split merges adjacent colons and drops empty parts, so the colon count is
        // checked too. "a::b" gives two parts but two colons, and ":b" gives one part; both are
        // rejected.
        if (tokenParts.length != 2 || StringUtils.countMatches(passwordResetTokenString, ":") != 1)
        {
            throw new IllegalArgumentException("token not valid");
        }
        String tokenGuid = tokenParts[0];
        String tokenUnhashedSecret = tokenParts[1];
        // A malformed GUID parses to null and is reported with the reset token error code.
        m_tokenGuid = LUIDValidator.parseLuid(tokenGuid);
        if(m_tokenGuid == null) {
            throw new InvalidParameterException(UserErrorCode.USER_INVALID_PASSWORD_RESET_TOKEN, "token not valid");
        }
        m_unhashedSecret = tokenUnhashedSecret;

    }

    public UUID getGuid()
    {
        return m_tokenGuid;
    }

    public String getUnhashedSecret()
    {
        return m_unhashedSecret;
    }

    public String getTokenString()
    {
        return m_tokenGuid.toString() + ":" + m_unhashedSecret;
    }

    private final UUID m_tokenGuid;
    private final String m_unhashedSecret;
}
