/*
 * Forbidden-operation exception with one constructor that passes a caller-chosen error code and
 * message to its parent, adding no state.
 */
package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.IErrorCode;

@SuppressWarnings("serial")
public class CannotUpdateSiteCapacitiesToNullException extends ForbiddenOperationException {

    public CannotUpdateSiteCapacitiesToNullException(IErrorCode error, String message)
    {
        super(error, message);
    }
}
