/*
 * Refuses password validation for a blocked account, always with ACCOUNT_IS_BLOCKED and one fixed
 * message.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauStatusCode;

/**
 * Domain exception for an account that is blocked from password validation.
 * 
 * 
 */
public class PasswordValidationAccountBlockedException extends DomainException
{
    public PasswordValidationAccountBlockedException()
    {
        // Besides the code and message, passes a ServerStatusInfo that names the client as the
        // source and maps the failure to PERMISSION_DENIED, so every instance reports the same
        // status.
        super( UserErrorCode.ACCOUNT_IS_BLOCKED, "The account is blocked",
                new ServerStatusInfo( new TableauErrorCode( 1313670259 ),
                        TableauErrorSource.Client, TableauStatusCode.PERMISSION_DENIED ) );
    }
}
