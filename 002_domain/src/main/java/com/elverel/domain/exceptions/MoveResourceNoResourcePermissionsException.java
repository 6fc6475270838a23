/*
 * Marks a refused resource move as a permission failure. Each constructor forwards its arguments
 * unchanged to PermissionDeniedException, so any handler that catches that parent type also
 * catches this one; the subclass adds only a more specific type to match on.
 */
package com.elverel.domain.exceptions;

/**
 * Indicating that the specific subject does not have sufficient permissions to move a resource.
 *
 */
public class MoveResourceNoResourcePermissionsException extends PermissionDeniedException {

    public MoveResourceNoResourcePermissionsException() {
        super();
    }

    public MoveResourceNoResourcePermissionsException(IErrorCode errorCode) {
        super(errorCode);
    }

    public MoveResourceNoResourcePermissionsException(IErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public MoveResourceNoResourcePermissionsException(IErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public MoveResourceNoResourcePermissionsException(IErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
