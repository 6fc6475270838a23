// Stand-in for the outside tracing client: anonymises a value as its SHA-256 hex digest.
package com.elverel.endeavour.client.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public final class EndeavourUtils
{
    private EndeavourUtils()
    {
    }

    public static String anonymizeString(String value)
    {
        return DigestUtils.sha256Hex(value.getBytes(StandardCharsets.UTF_8));
    }
}
