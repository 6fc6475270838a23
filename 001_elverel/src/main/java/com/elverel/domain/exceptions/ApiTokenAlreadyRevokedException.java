/*
 * Domain exception fixed to the UNEXPECTED_PARAMETER_VALUE code, whose message appends the given
 * token id to "API token already revoked: ".
 */
package com.elverel.domain.exceptions;

import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

import java.util.UUID;

public class ApiTokenAlreadyRevokedException extends DomainException
{
    public ApiTokenAlreadyRevokedException(UUID tokenId)
    {
        super(CommonErrorCode.UNEXPECTED_PARAMETER_VALUE, "API token already revoked: " + tokenId);
    }
}
