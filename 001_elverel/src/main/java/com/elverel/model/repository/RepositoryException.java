/*
 * A checked exception, so repository callers must handle or declare it; it carries no error code.
 */
package com.elverel.model.repository;

public class RepositoryException extends Exception {

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
