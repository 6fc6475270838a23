package com.elverel.domain.user.auth;

import com.elverel.auth.TwoPartSecurityTokenSerializer;

import java.util.UUID;

public class TrustedTicketSerializer {
    private final TwoPartSecurityTokenSerializer m_twoPartSecurityTokenSerializer;

    /**
     * The parsing constructor, the generating constructor and getGuidString all use this flag, so
     * strings produced here parse back with the same encoding.
     */
    private static final boolean URLSAFE = true;

    // Pass in an existing trusted ticket in string form. It will hold this trusted ticket.
    public TrustedTicketSerializer(String trustedTicketString) {
        m_twoPartSecurityTokenSerializer = new TwoPartSecurityTokenSerializer(trustedTicketString, URLSAFE);
    }

    // Generate a new trusted ticket and store these values in string form for later serialization
    public TrustedTicketSerializer(UUID tokenGuid, String unhashedSecret) {
        m_twoPartSecurityTokenSerializer = new TwoPartSecurityTokenSerializer(tokenGuid, unhashedSecret, URLSAFE);
    }

    public UUID getGuid() {
        return m_twoPartSecurityTokenSerializer.getTokenGuid();
    }

    public String getUnhashedSecret() {
        return m_twoPartSecurityTokenSerializer.getUnhashedSecret();
    }

    @Override
    public String toString() {
        return m_twoPartSecurityTokenSerializer.getTokenString();
    }

    public String getGuidString() {
        return TrustedTicketSerializer.getGuidString(m_twoPartSecurityTokenSerializer.getTokenGuid());
    }

    /**
     * Static, so a GUID can be rendered in ticket form without holding a ticket.
     */
    public static String getGuidString(final UUID guid) {
        return TwoPartSecurityTokenSerializer.getSerializedGuid(guid, URLSAFE);
    }
}
