// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class AuthorizationToRunDto
{
    private final Map<String, Object> m_attributes = new LinkedHashMap<>();

    public void setClientDeviceFingerprint(String value)
    {
        m_attributes.put("clientDeviceFingerprint", value);
    }

    public void setClientProduct(String value)
    {
        m_attributes.put("clientProduct", value);
    }

    public void setClientSubProducts(StringArray value)
    {
        m_attributes.put("clientSubProducts", value.m_items);
    }

    public void setVersionPieces(StringArray value)
    {
        m_attributes.put("versionPieces", value.m_items);
    }

    public void setBuildDate(long value)
    {
        m_attributes.put("buildDate", value);
    }

    public void setRequestedDurationMS(Long value)
    {
        m_attributes.put("requestedDurationMS", value);
    }

    public void setUserId(String value)
    {
        m_attributes.put("userId", value);
    }

    public void setSeatId(String value)
    {
        m_attributes.put("seatId", value);
    }

    public void setSeatType(String value)
    {
        m_attributes.put("seatType", value);
    }

    public void setAuthorityType(String value)
    {
        m_attributes.put("authorityType", value);
    }

    public void setAuthority(String value)
    {
        m_attributes.put("authority", value);
    }

    public void setAuthoritySecret(String value)
    {
        m_attributes.put("authoritySecret", value == null ? null : "***");
    }

    public void setMetadata(String value)
    {
        m_attributes.put("metadata", value);
    }

    public void logAttributes()
    {
        LoggerFactory.getLogger(AuthorizationToRunDto.class).debug("Authorization to run request: {}", m_attributes);
    }
}
