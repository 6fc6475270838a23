/*
 * Immutable value holding an API token's key, owning user id, optional client name, scope,
 * creation time and optional revocation time. The public constructor always builds an unrevoked
 * token. Revoked or secret-stripped forms come only from asRevoked and withoutSecret, which each
 * return a new instance and leave the receiver unchanged. equals and hashCode cover all six
 * fields, so a revoked copy never equals its unrevoked source.
 */
package com.elverel.domain.user.auth;

import com.google.common.base.MoreObjects;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Stores the API token values.
 */
public final class ApiToken {

    private final ApiTokenKey m_key;

    private final int m_userId;

    private final Optional<String> m_clientName;

    private final String m_scope;

    private final Instant m_creationInstant;

    private final Optional<Instant> m_revocationInstant;

    /**
     * A null clientName becomes Optional.empty(), so clientName() yields an empty Optional rather
     * than null for tokens built here.
     */
    public ApiToken(ApiTokenKey key, int userId, @Nullable String clientName, String scope, Instant creationInstant) {
        this(key, userId, Optional.ofNullable(clientName), scope, creationInstant, Optional.empty());
    }

    private ApiToken(ApiTokenKey key, int userId, Optional<String> clientName, String scope, Instant creationInstant,
                     Optional<Instant> revocationInstant) {
        m_key = key;
        m_userId = userId;
        m_clientName = clientName;
        m_scope = scope;
        m_creationInstant = creationInstant;
        m_revocationInstant = revocationInstant;
    }

    /**
     * Nothing checks for an earlier revocation. Calling this on an already revoked token returns a
     * copy carrying the new instant in place of the old one.
     */
    public ApiToken asRevoked(Instant revocationInstant) {
        return new ApiToken(m_key, m_userId, m_clientName, m_scope, m_creationInstant, Optional.of(revocationInstant));
    }

    /**
     * Secret removal is delegated to ApiTokenKey.withoutSecret. Every other field carries over
     * unchanged, including the revocation state.
     */
    public ApiToken withoutSecret() {
        return new ApiToken(m_key.withoutSecret(), m_userId, m_clientName, m_scope,
                            m_creationInstant, m_revocationInstant);
    }

    public ApiTokenKey key() {
        return m_key;
    }

    public int userId() {
        return m_userId;
    }

    public Optional<String> clientName() {
        return m_clientName;
    }

    public Instant creationInstant() {
        return m_creationInstant;
    }

    public Optional<Instant> revocationInstant() {
        return m_revocationInstant;
    }

    public String scope() {
        return m_scope;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_key, m_userId, m_clientName, m_scope, m_creationInstant, m_revocationInstant);
    }

    /**
     * The instanceof test also returns false for null. m_userId is boxed by Objects.equals, which
     * still compares the int values.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ApiToken)) {
            return false;
        }
        ApiToken otherApiToken = (ApiToken)other;
        return Objects.equals(m_key, otherApiToken.m_key) &&
               Objects.equals(m_userId, otherApiToken.m_userId) &&
               Objects.equals(m_clientName, otherApiToken.m_clientName) &&
               Objects.equals(m_scope, otherApiToken.m_scope) &&
               Objects.equals(m_creationInstant, otherApiToken.m_creationInstant) &&
               Objects.equals(m_revocationInstant, otherApiToken.m_revocationInstant);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ApiToken.class)
            .add("key", m_key)
            .add("userId", m_userId)
            .add("clientName", m_clientName)
            .add("scope", m_scope)
            .add("creationInstant", m_creationInstant)
            .add("revocationInstant", m_revocationInstant)
            .toString();
    }

}
