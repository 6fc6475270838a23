/*
 * Signals a missing workbook as a DomainException. Its five constructors mirror the parent's and
 * pass error code, message and cause through untouched, so the class adds only its own type for
 * catch blocks to match.
 */
package com.elverel.domain.exceptions;

/**
 * An exception when workbook wasn't found.
 *
 */
public class WorkbookNotFoundException extends DomainException {
    public WorkbookNotFoundException() {
        super();
    }

    public WorkbookNotFoundException(IErrorCode errorCode) {
        super(errorCode);
    }

    public WorkbookNotFoundException(IErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public WorkbookNotFoundException(IErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public WorkbookNotFoundException(IErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
