/*
 * Maps API tokens between the persistence entity and the domain token, in both directions, one at
 * a time or as lists. Entity-to-domain rebuilds the key from the stored id and hashed secret, and
 * marks the token revoked when a revocation timestamp is stored. Domain-to-entity copies only the
 * hashed secret and turns instants into Date values.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.auth.ApiToken;
import com.elverel.domain.user.auth.ApiTokenKey;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class ApiTokenConvertor {
  static ApiToken fromEntity(com.elverel.domain.user.entity.ApiToken entity) {
    ApiToken domainToken = new ApiToken(
        new ApiTokenKey(entity.getTokenId(), entity.getHashedSecret()),
        entity.getUserId(),
        entity.getClientName(),
        entity.getScope(),
        entity.getCreatedTimestamp().toInstant());
    // A null revocation timestamp means the token is active; otherwise the domain token is rebuilt
    // as revoked at that instant.
    return entity.getRevokedTimestamp() == null
        ? domainToken
        : domainToken.asRevoked(entity.getRevokedTimestamp().toInstant());
  }

  static List<ApiToken> fromEntity(Collection<com.elverel.domain.user.entity.ApiToken> entities) {
    return entities.stream()
        .map(ApiTokenConvertor::fromEntity)
        .collect(Collectors.toList());
  }

  static com.elverel.domain.user.entity.ApiToken toEntity(ApiToken token) {
    com.elverel.domain.user.entity.ApiToken entityToken =
        new com.elverel.domain.user.entity.ApiToken();
    entityToken.setTokenId(token.key().id());
    // An absent client name is stored as null.
    entityToken.setClientName(token.clientName().orElse(null));
    entityToken.setScope(token.scope());
    entityToken.setHashedSecret(token.key().hashedSecret());
    entityToken.setUserId(token.userId());
    entityToken.setCreatedTimestamp(Date.from(token.creationInstant()));
    // For an active token the revoked timestamp stays unset on the new entity.
    if (token.revocationInstant().isPresent()) {
      entityToken.setRevokedTimestamp(Date.from(token.revocationInstant().get()));
    }
    return entityToken;
  }

  static List<com.elverel.domain.user.entity.ApiToken> toEntity(Collection<ApiToken> tokens) {
    return tokens.stream()
        .map(ApiTokenConvertor::toEntity)
        .collect(Collectors.toList());
  }
}
