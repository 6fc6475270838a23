/*
 * Declares listing, creation, lookup, verification and revocation of ApiToken values. Lookup by
 * key can throw ApiTokenNotFoundException. Verification with a secret can also throw
 * InvalidSessionException. Revocation takes the acting user and a token UUID and can report an
 * already revoked token.
 */
package com.elverel.domain.user.auth;

import com.elverel.domain.exceptions.ApiTokenAlreadyRevokedException;
import com.elverel.domain.exceptions.ApiTokenNotFoundException;
import com.elverel.domain.exceptions.InvalidSessionException;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public interface IApiTokenService {

    List<ApiToken> getApiTokensIfNotRevoked(IAuthenticatedUser tabUser);

    /**
     * clientName may be null, matching the nullable clientName in ApiToken's public constructor.
     */
    ApiToken createApiToken(IAuthenticatedUser tabUser, @Nullable String clientName, String scope);

    ApiToken getApiTokenIfNotRevoked(ApiTokenKey apiTokenKey) throws ApiTokenNotFoundException;

    ApiToken getVerifiedApiToken(ApiTokenKey apiTokenKey, String secret) throws ApiTokenNotFoundException,
        InvalidSessionException;

    ApiToken revokeApiToken(IAuthenticatedUser tabUser, UUID tokenId) throws ApiTokenNotFoundException,
        ApiTokenAlreadyRevokedException;

}
