/*
 * Converts encryption modes between lowercase API names used for JSON, the stored integers 0 to 2,
 * and the enum constants; an unknown name or value throws IllegalArgumentException.
 */
package com.elverel.domain.extracts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.annotation.Nonnull;

/**
 * Enum for the encryption modes.
 */
public enum ExtractEncryptionMode
{
    DISABLED(0, "disabled"),
    ENABLED(1, "enabled"),
    ENFORCED(2, "enforced");

    private final int m_value;
    private final String m_apiName;

    ExtractEncryptionMode(int intValue, String apiName)
    {
        m_value = intValue;
        m_apiName = apiName;
    }

    @JsonValue
    public String getApiName()
    {
        return m_apiName;
    }

    @JsonCreator
    @Nonnull
    public static ExtractEncryptionMode fromApiName(String name)
    {
        // Lowercasing makes the match case-insensitive, so "ENFORCED" resolves to ENFORCED; a null
        // name throws NullPointerException here.
        String lowerCaseName = name.toLowerCase();
        for (ExtractEncryptionMode s : ExtractEncryptionMode.values())
        {
            // Use equals, not ==, in case some incoming string isn't intern'ed yet
            if (s.getApiName().equals(lowerCaseName))
            {
                return s;
            }
        }
        throw new IllegalArgumentException("invalid encryption mode name " + name);
    }

    public int getValue()
    {
        return m_value;
    }

    @Nonnull
    public static ExtractEncryptionMode fromValue(int value)
    {
        // Scans the three constants in order; for example, 1 returns ENABLED and 3 throws.
        for (ExtractEncryptionMode s : ExtractEncryptionMode.values())
        {
            if (s.getValue() == value)
            {
                return s;
            }
        }
        throw new IllegalArgumentException("invalid encryption mode value " + value);
    }

    @Nonnull
    public static ExtractEncryptionMode fromValue(Integer value)
    {
        // A null boxed value is read as DISABLED instead of raising an error, unlike an unknown
        // number.
        if (value == null)
        {
            return DISABLED;
        }
        return fromValue(value.intValue());
    }
}
