/*
 * Parses and produces tokens made of a GUID and a secret. The GUID travels as unpadded base64 of
 * its 16 big-endian bytes, 22 characters, in the standard or URL-safe alphabet chosen by urlSafe;
 * the string constructor parses, getTokenString writes the same form back.
 */
package com.elverel.auth;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/**
 * A token "guid:secret", the guid as the base64 of its 16 bytes.
 */
public class TwoPartSecurityTokenSerializer {

    private final UUID m_tokenGuid;
    private final String m_unhashedSecret;
    private final boolean m_urlSafe;

    /**
     * @throws IllegalArgumentException when the string is not such a token
     */
    public TwoPartSecurityTokenSerializer(String token, boolean urlSafe) {
        // Only the first colon splits, so the secret may itself contain colons; a null token gives
        // -1.
        int sep = token == null ? -1 : token.indexOf(':');
        // Rejects a missing colon and an empty secret such as "abc:".
        if (sep < 0 || sep == token.length() - 1) {
            throw new IllegalArgumentException("not a two-part token");
        }
        // Invalid base64 throws IllegalArgumentException from the decoder itself; padded and
        // unpadded input both decode.
        byte[] guid = (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(token.substring(0, sep));
        // Also rejects an empty GUID part such as ":secret", which decodes to zero bytes.
        if (guid.length != 16) {
            throw new IllegalArgumentException("not a two-part token");
        }
        ByteBuffer buffer = ByteBuffer.wrap(guid);
        // Arguments are evaluated left to right, so bytes 0–7 become the most significant half,
        // matching getSerializedGuid.
        m_tokenGuid = new UUID(buffer.getLong(), buffer.getLong());
        m_unhashedSecret = token.substring(sep + 1);
        m_urlSafe = urlSafe;
    }

    /**
     * No checks here; the values are used as given.
     */
    public TwoPartSecurityTokenSerializer(UUID guid, String unhashedSecret, boolean urlSafe) {
        m_tokenGuid = guid;
        m_unhashedSecret = unhashedSecret;
        m_urlSafe = urlSafe;
    }

    public UUID getTokenGuid() {
        return m_tokenGuid;
    }

    public String getUnhashedSecret() {
        return m_unhashedSecret;
    }

    public String getTokenString() {
        return getSerializedGuid(m_tokenGuid, m_urlSafe) + ":" + m_unhashedSecret;
    }

    public static String getSerializedGuid(UUID guid, boolean urlSafe) {
        byte[] bytes = ByteBuffer.allocate(16).putLong(guid.getMostSignificantBits())
                .putLong(guid.getLeastSignificantBits()).array();
        return (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).withoutPadding().encodeToString(bytes);
    }
}
