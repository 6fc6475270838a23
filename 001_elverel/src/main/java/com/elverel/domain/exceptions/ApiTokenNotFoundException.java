/*
 * Not-found exception fixed to the API_TOKEN_NOT_FOUND code, built from either a token key or a
 * bare token id; both constructors give the same message form.
 */
package com.elverel.domain.exceptions;

import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.auth.ApiTokenKey;

import java.util.UUID;

/**
 * The message names the token id only, never its secret.
 */
public class ApiTokenNotFoundException extends NotFoundException
{
    public ApiTokenNotFoundException(ApiTokenKey apiTokenKey)
    {
        // Reads only id() from the key, so a null key throws NullPointerException here.
        super(CommonErrorCode.API_TOKEN_NOT_FOUND, "API token not found: " + apiTokenKey.id());
    }

    public ApiTokenNotFoundException(UUID tokenId)
    {
        super(CommonErrorCode.API_TOKEN_NOT_FOUND, "API token not found: " + tokenId);
    }
}
