/*
 * Rejects a password validation attempt after too many failures, telling the caller to try again
 * later.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauStatusCode;

/**
 * Domain exception for when password validation attempts exceed the limit.
 * 
 * 
 */
public class PasswordValidationRateLimitingException extends DomainException
{
    public PasswordValidationRateLimitingException()
    {
        // Pairs PASSWORD_VALIDATION_ATTEMPT_REJECTED with a client-sourced RESOURCE_EXHAUSTED
        // status, which sets it apart from the blocked-account case that uses PERMISSION_DENIED;
        // both take no arguments, so nothing varies per instance.
        super( UserErrorCode.PASSWORD_VALIDATION_ATTEMPT_REJECTED,
                "Password validation attempt blocked due to too many failed attempts. Try again later",
                new ServerStatusInfo( new TableauErrorCode( 1682025684 ),
                        TableauErrorSource.Client, TableauStatusCode.RESOURCE_EXHAUSTED ) );
    }
}
