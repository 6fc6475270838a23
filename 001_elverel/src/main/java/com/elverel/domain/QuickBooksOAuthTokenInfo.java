/*
 * Holds an immutable token and token-secret pair with value semantics: hashCode and equals both
 * combine the same two fields through the builder helpers, so equal instances hash alike.
 */
package com.elverel.domain;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class QuickBooksOAuthTokenInfo {
    private final String m_token;
    private final String m_tokenSecret;

    public QuickBooksOAuthTokenInfo(String token, String tokenSecret) {
        this.m_token = token;
        this.m_tokenSecret = tokenSecret;
    }

    public String getToken() {
        return m_token;
    }

    public String getSecret() {
        return m_tokenSecret;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder()
            .append(m_token)
            .append(m_tokenSecret);

        return hashCodeBuilder.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so an instance never equals one of a subclass
        // even when both fields match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        QuickBooksOAuthTokenInfo other = (QuickBooksOAuthTokenInfo) obj;
        return new EqualsBuilder()
                .append(m_token, other.getToken())
                .append(m_tokenSecret, other.getSecret())
                .isEquals();
    }
}
