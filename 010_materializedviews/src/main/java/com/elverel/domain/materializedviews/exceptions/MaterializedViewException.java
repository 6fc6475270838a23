/*
 * Raises materialized-view failures as a DomainException that carries an IErrorCode and a message,
 * with an optional underlying cause.
 */
package com.elverel.domain.materializedviews.exceptions;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

public class MaterializedViewException extends DomainException {

    public MaterializedViewException(IErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public MaterializedViewException(IErrorCode errorCode, String message, Throwable cause) {
        super(errorCode , message, cause);
    }
}
